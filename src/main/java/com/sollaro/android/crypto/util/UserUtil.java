/*
 * Reads a login reply stream into one string, parses it as XML and reads the errorNumber attribute
 * of the first Result element. When the value is anything other than "0", the text of that
 * element's first child is returned. When it is "0", the attributes of the first User element are
 * read into a User, and "0" is returned. Any read or parse failure ends in loginUser's catch,
 * which gives an empty string.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;

import com.sollaro.android.crypto.model.User;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class UserUtil {

    public static String loginThirdPartyUser(InputStream in, Context context, String userName, String type){
       // Delegates with an empty password, so createNewUserFromXML takes its Security element
       // branch.
       return loginUser(in, context, userName, "", type);
    }

    public static String loginUser(InputStream in, Context context, String userName, String password, String type) {
        // readLine strips line endings, so the lines are joined with no separators; the reader
        // decodes with the platform default charset before the text is re-encoded as UTF-8.
        final BufferedReader r = new BufferedReader(new InputStreamReader(in));
        final StringBuffer total = new StringBuffer();
        String line = "";
        try {
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {

            // A read failure is only printed, and parsing goes on with whatever text was collected
            // before it.
            e.printStackTrace();
        }
        try {
            // the reader has consumed the stream, so parse the text read from it
            return parseLoginXMLresult(new ByteArrayInputStream(total.toString().getBytes("UTF-8")), context, userName, password, type);
        } catch (Exception e) {
            // Malformed XML, a missing Result element or a missing errorNumber attribute each
            // throw inside the parse and end here, so callers get "" rather than an exception.
            TTLog.e("Exception", "UserUtil  loginUser" + e.toString());
        }
        return "";
    }

    private static String parseLoginXMLresult(InputStream is, Context context, String userName, String password, String type) throws Exception {

        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        doc = db.parse(is);
        doc.getDocumentElement().normalize();
        NodeList list = doc.getElementsByTagName("Result");
        

        // Only the first Result element is checked; a null item or attribute throws a
        // NullPointerException that loginUser catches.
        String val = list.item(0).getAttributes().getNamedItem("errorNumber").getNodeValue();
        if (!val.equalsIgnoreCase("0")){
        	// For example, <Result errorNumber="3">Bad login</Result> returns "Bad login"; an
        	// error Result with no child node throws instead.
        	val =  list.item(0).getFirstChild().getNodeValue();

        }
        else {
            // On success val stays "0", and that is what the caller receives.
            createNewUserFromXML(doc, password);
        }
        return val;
    }

    private static User createNewUserFromXML(Document doc, String password) {
        User newUser = new User("","","");

        NodeList listUser = doc.getElementsByTagName("User"); // User
        // Throws when the reply has no User element, which loginUser turns into "".
        NamedNodeMap nnm = listUser.item(0).getAttributes();

         newUser.userName = checkItemNull("userName", nnm);
         newUser.email = checkItemNull("email", nnm);
         newUser.phoneNumber = checkItemNull("phone", nnm);

        String id = checkItemNull("id", nnm);
        boolean isIDEmpty = id.equalsIgnoreCase("");

        if (password == null || password.equals("")) {
            NodeList listPassword = doc.getElementsByTagName("Security"); // Security
            NamedNodeMap nnm1 = listPassword.item(0).getAttributes();
        }
        return newUser;
    }

    /**
     * Maps an absent attribute to "", so the User fields set from it are never null.
     */
    private static String checkItemNull(String item, NamedNodeMap nnm){
        if (nnm.getNamedItem(item) == null)
            return "";
        return nnm.getNamedItem(item).getNodeValue();
    }
}
