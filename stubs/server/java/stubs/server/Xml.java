// Stand-in for the app's servers: small helpers that write the XML the app's parsers read.
package stubs.server;

final class Xml {

    static final String OK = "<Response><Result errorNumber=\"0\"/>";
    static final String END = "</Response>";

    private Xml() {
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Appends {@code <name k="v" ...>}; attributes come as key, value pairs. */
    static void open(StringBuilder sb, String name, String... attributes) {
        sb.append('<').append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            sb.append(' ').append(attributes[i]).append("=\"").append(esc(attributes[i + 1])).append('"');
        }
        sb.append('>');
    }

    /** Appends {@code <name k="v" .../>}. */
    static void empty(StringBuilder sb, String name, String... attributes) {
        open(sb, name, attributes);
        sb.setLength(sb.length() - 1);
        sb.append("/>");
    }

    /** A whole answer with only a Result: errorNumber and an optional text. */
    static String result(String errorNumber, String text) {
        if (text == null || text.isEmpty()) {
            return "<Response><Result errorNumber=\"" + errorNumber + "\"/></Response>";
        }
        return "<Response><Result errorNumber=\"" + errorNumber + "\">" + esc(text) + "</Result></Response>";
    }

    /** JSON string literal. */
    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
