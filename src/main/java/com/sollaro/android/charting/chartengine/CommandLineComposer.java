/*
 * Builds the semicolon-separated command string that configures a chart, from fragments that the
 * setters store separately. getWorkingCommand joins those fragments in a fixed order, includes the
 * optional ones only when their flag is set, and passes the text and the two height percentages to
 * ChartElementsWeightCalculator. setMainDateRange turns a range code into a date-range fragment, a
 * default period and axis-label formats, so setLockedPeriod must be called before it to take
 * effect. getTemplateCommand saves part of this state as key:value pairs, and applyTemplateCommand
 * restores it through the same setters, also rebuilding the IndicatorUtil and ComparisonUtil
 * singletons.
 */
package com.sollaro.android.charting.chartengine;

import com.sollaro.android.charting.Constants;
import com.sollaro.android.charting.chartingstudies.IndicatorUtil;
import com.sollaro.android.charting.comparisons.ComparisonUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Order of the final command string: initialCommand + symbolCommand +
 * periodCommand + dateRangeCommand + chartStyleCommand + backColorCommand +
 * volumeCommand + gridCommand + hAxisLabelCommand + errorText + customAppendix +
 * scaleTypeCommand + indicatorCommand + comparisonCommand
 */
public class CommandLineComposer {

	/**
	 * Prefix of every working command; setInitialCommand replaces it whole, while setFontSize and
	 * the other font helpers patch it through addToInitialCommand.
	 */
	private String initialCommand = "";

	/**
	 * Set to true only by setFontSize; setInitialCommand leaves it unchanged.
	 */
	public boolean fontSet = false;
	/**
	 * Base for setSmallFonts and setWideVerticalAxis; it stays 0 until setFontSize runs, so
	 * calling those helpers first writes size 0.
	 */
	private float defaultFontSize;

	/**
	 * -1 means unset; setMainChartHeightPercent moves height from the volume pane only once both
	 * percentages have been set.
	 */
	private float mainChartHightPercent = -1;
	private float volumeChartHightPercent = -1;

	private String symbolNameCommandPart = "";
	/**
	 * Grows with every appendCustom call and is never cleared.
	 */
	private String customAppendix = "";
	/**
	 * resetCommand clears this flag but keeps chartBackColorPart, so the old colour returns only
	 * after addChartBackColor is called again.
	 */
	private boolean addBackColor = false;

	private String chartBackColorPart = "";

	/**
	 * When non-empty, setMainDateRange uses this period in place of the default period of the
	 * chosen range.
	 */
	private String lockedPeriod = "";

	/**
	 * Raw range code as given, e.g. "max", while the command fragment carries the translated value
	 * "100y".
	 */
	private String dateRange = "";
	private String dateRangeCommandPart = "";
	private String hAxisLabelsSettingsPart = "";
	private boolean addDateRange = false;

	private boolean addIndicator = false;
	private String indicatorCommandPart = "";

	private boolean addComparison = false;
	private String comparisonCommandPart = "";

	private boolean addChartStyle = false;
	public String chartStyle;
	private String chartStyleCommandPart = "";

	private boolean addPeriod = false;
	public String period;
	private String periodCommandPart = "";

	/**
	 * Its initial text has no "true", so setMainChartHeightPercent does not rebalance the volume
	 * pane until showVolume or switchVolume writes the volume.show form.
	 */
	private String volumeCommandPart = ";showVolume:false;";
	public boolean showVolume = false;
	public boolean showGrid = true;
	/**
	 * Replaced by the showVerticalGrid/showHorizontalGrid pair once switchGrid or showGrid runs.
	 */
	private String gridCommandPart = ";showGrid:true;";

	/**
	 * Stays false until a scale setter runs, so the default scaleType is reported by
	 * getTemplateCommand but never sent in the working command.
	 */
	public boolean addScaleType = false;
	public String scaleType = Constants.SCALE_TYPE_LINEAR;
	private String scaleTypeCommandPart = "";

	/**
	 * Set only by setRelativeScale; setLogScale and setValueScale clear it, but setLinearScale
	 * alone does not.
	 */
	private boolean relativeScale = false;

	private String symbol;

	public CommandLineComposer() {
		this("");
	}

	public CommandLineComposer(final String initialCommand) {
		this.initialCommand = initialCommand;
		// Clears the period, date-range, style and back-colour flags; they are already false here.
		this.resetCommand();

	}

	/**
	 * Only these four include flags are cleared; their fragments stay stored, and indicator,
	 * comparison and scale settings are untouched.
	 */
	public void resetCommand() {
		addPeriod = false;
		addDateRange = false;
		addChartStyle = false;
		addBackColor = false;
	}

	/**
	 * Example with size 30: the main font is 24, the axis height 33 and the axis width 30. The
	 * label offset is round(30*0.4)=12, and the line width is 3.
	 */
	public void setFontSize(final float size) {
		defaultFontSize = size;
		addToInitialCommand("mainFont", "mainFont:Arial,0," + Math.round(size * 0.8f));
		addToInitialCommand("horizontalAxisHeight", "horizontalAxisHeight:" + Math.round(size * 1.1f));
		addToInitialCommand("verticalAxisWidth", "verticalAxisWidth:" + Math.round(size * 1.0f));

		// This first value is always overwritten by the branches below; sizes under 20 keep the
		// 0.2 factor.
		int xaxisoffset = Math.round(size * 0.2f);
		if (size < 20)
			xaxisoffset = Math.round(size * 0.2f);
		else if (size < 40)
			xaxisoffset = Math.round(size * 0.4f);
		else
			xaxisoffset = Math.round(size * 0.6f);

		addToInitialCommand("XAxisLabelsOffset", "XAxisLabelsOffset:" + xaxisoffset);

		// Sizes below 14 use a thin line and all other sizes a thick one, the same threshold that
		// setInitialCommand uses.
		if (size < 14)
			addToInitialCommand("mainLineWidth", "mainLineWidth:1");
		else
			addToInitialCommand("mainLineWidth", "mainLineWidth:3");

		fontSet = true;
	}

	/**
	 * Halves the base font size, e.g. defaultFontSize 20 gives a font of 10.
	 */
	public void setSmallFonts() {
		addToInitialCommand("mainFont", "mainFont:Arial,0," + Math.round(defaultFontSize * 0.5f));
	}

	/**
	 * Example: defaultFontSize 20 gives an axis width of 68.
	 */
	public void setWideVerticalAxis() {
		addToInitialCommand("verticalAxisWidth", "verticalAxisWidth:" + Math.round(defaultFontSize * 3.4f));
	}

	/**
	 * Rebuilds the prefix from scratch, discarding earlier addToInitialCommand edits; it does not
	 * set defaultFontSize or fontSet. Example: size 20, smallFont true, wideVerticalAxis false
	 * gives font 10, height 22, width round(36)=36, offset 4 and line width 3.
	 */
	public void setInitialCommand(final float size, final boolean smallFont,
			final boolean wideVerticalAxis) {
		final StringBuffer initialCommand = new StringBuffer(";mainFont:Arial,0,");
		final int charSize = Math.round(size * 0.8f);
		initialCommand.append(smallFont ? Math.round(size * 0.5f) : charSize);

		final int horizHeight = Math.round(size * 1.1f);
		initialCommand.append(";horizontalAxisHeight:").append(horizHeight);

		final int verticalWidth;
		if (wideVerticalAxis) {
			verticalWidth = Math.round(size * 3.4f);
		} else if (smallFont) {
			verticalWidth = Math.round(size * 1.8f);
		} else {
			verticalWidth = Math.round(size * 1.0f);
		}
		initialCommand.append(";verticalAxisWidth:").append(verticalWidth);

		final int XAxisOffset = Math.round(size * 0.2f);
		initialCommand.append(";XAxisLabelsOffset:").append(XAxisOffset);

		if (size < 14) {
			initialCommand.append(";mainLineWidth:1; ");
		} else {
			initialCommand.append(";mainLineWidth:3;");
		}

		this.initialCommand = initialCommand.toString();
	}

	/**
	 * Hides older settings by replacing every occurrence of the key text with "xx", then appends
	 * the new setting at the end, so the string grows with each call. Example:
	 * ";mainFont:Arial,0,16;" becomes ";xx:Arial,0,16;;mainFont:Arial,0,24;". The match is plain
	 * text, so the key is replaced wherever it appears.
	 */
	public void addToInitialCommand(final String replaceWhat, final String addWhat) {
		initialCommand = initialCommand.replace(replaceWhat, "xx");
		initialCommand = initialCommand + ";" + addWhat + ";";
	}

	/**
	 * Returns the current command with the chart element weights applied.
	 */
	public String getWorkingCommand() {
		// Fragments are joined in the order given in the class comment; separators come from the
		// fragments themselves.
		final StringBuffer workingCommand = new StringBuffer();
		workingCommand.append(initialCommand);
		workingCommand.append(symbolNameCommandPart);

		if (addPeriod) {
			workingCommand.append(periodCommandPart);
		}
		if (addDateRange) {
			workingCommand.append(dateRangeCommandPart);
		}
		if (addChartStyle) {
			workingCommand.append(chartStyleCommandPart);
		}
		if (addBackColor) {
			workingCommand.append(chartBackColorPart);
		}

		// Volume and grid fragments are always sent, whether or not they have been changed.
		workingCommand.append(volumeCommandPart);
		workingCommand.append(gridCommandPart);
		// This fragment has no leading ';' and follows the grid fragment, whose every form ends
		// with one.
		workingCommand.append(hAxisLabelsSettingsPart);
		workingCommand.append(";errorText: Error;");
		workingCommand.append(customAppendix);
		if (addScaleType)
			workingCommand.append(scaleTypeCommandPart);

		if (addIndicator) {
			workingCommand.append(indicatorCommandPart);
		}

		if (addComparison) {
			workingCommand.append(comparisonCommandPart);
		}
		// The percentages may still be -1 here when no height has been set.
		return ChartElementsWeightCalculator.calculateChartElementsWeight(workingCommand.toString(),
				mainChartHightPercent, volumeChartHightPercent);
	}

	/**
	 * Example: main 60, volume 20, new h 70. The difference is 10, ratio = 20/(100-60-20) = 1, and
	 * volume becomes 20 - 1*(10/2) = 15. The volume pane and the remaining 20 points therefore
	 * each lose 5, keeping their proportion.
	 */
	public void setMainChartHeightPercent(final float h) {
		/*
		 * if volume is shown, the difference in height in taken to/from volume
		 * pane (in a smooth manner)
		 */
		if (mainChartHightPercent > -1) {
			final float difference = h - mainChartHightPercent;
			// Volume visibility is judged by the text of the fragment, not by the showVolume
			// field.
			if (volumeChartHightPercent > -1 && volumeCommandPart.indexOf("true") > -1) {
				float ratio = volumeChartHightPercent
						/ (100f - mainChartHightPercent - volumeChartHightPercent);
				volumeChartHightPercent = volumeChartHightPercent - ratio
						* (difference / (1 + ratio));
			}
		}
		mainChartHightPercent = h;
	}

	public void setVolumeChartHeightPercent(final float h) {
		volumeChartHightPercent = h;
	}

	public void setSymbolName(final String name) {
		// This fragment is always included in the working command, even when empty.
		symbolNameCommandPart = ";main.symbol:" + name + ";";
		this.symbol = name;
	}

	public String getSymbol() {
		return symbol;
	}

	public void appendCustom(final String uiLanguageHandlerKey) {
		// Appended verbatim, so callers must supply their own ';' separators.
		customAppendix += uiLanguageHandlerKey;
	}

	public void addChartBackColor(final String color) {
		chartBackColorPart = ";backcolor:" + color + ";";

		addBackColor = true;
	}

	/**
	 * Only read by later setMainDateRange calls; it does not change a period already set.
	 */
	public void setLockedPeriod(final String lockedPeriod) {
		this.lockedPeriod = lockedPeriod;
	}

	public String getMainDateRange() {
		return dateRange;
	}

	/**
	 * dateRange must be non-null. Default periods: 1d gives intraday10, 1w intraday60, 1m and 3m
	 * daily, 6m, ytd and 1y weekly, 3y, 5y, 10y and max monthly, and any other value intraday5.
	 */
	public void setMainDateRange(final String dateRange) {
		this.dateRange = dateRange;

		if (dateRange.equals("1d")) {
			// The date-range fragment must be stored before setPeriod runs, because setPeriod
			// checks it for 1d and then adds RelativeToLastTradingDay, even for a locked period.
			addDateRangeToCommand("1d");
			
			if(lockedPeriod.isEmpty())
				setPeriod("intraday10");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:EEE HH:mm;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:EEE HH:mm;"
					+ "horizontalAxis.h-axis.upperformat:HH:mm;"
					+ "horizontalAxis.h-axis.lowerformat:HH:mm;"
					+ "horizontalAxis.h-axis.period:intraday120;"
					+ "volumeline.upper-h-axis.period:intraday120;"
					+ "verticalGridPeriod:intraday60;";

		} else if (dateRange.equals("1w")) {
			addDateRangeToCommand("1w");
			
			if(lockedPeriod.isEmpty())
				setPeriod("intraday60");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:EEE;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:EEE;"
					+ "horizontalAxis.h-axis.upperformat:EEE;"
					+ "horizontalAxis.h-axis.lowerformat:EEE;"
					+ "horizontalAxis.h-axis.period:daily;"
					+ "volumeline.upper-h-axis.period:daily;"
					+ "verticalGridPeriod:daily;";
		} else if (dateRange.equals("1m")) {
			addDateRangeToCommand("1m");
			
			if(lockedPeriod.isEmpty())
				setPeriod("daily");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:MMM;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:MMM;"
					+ "horizontalAxis.h-axis.upperformat:dd;"
					+ "horizontalAxis.h-axis.lowerformat:MMM;"
					+ "horizontalAxis.h-axis.period:daily;"
					+ "volumeline.upper-h-axis.period:daily;"
					+ "verticalGridPeriod:monthly;";
		} else if (dateRange.equals("3m")) {
			addDateRangeToCommand("3m");
			
			if(lockedPeriod.isEmpty())
				setPeriod("daily");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.upperformat:MMM;"
					+ "horizontalAxis.h-axis.lowerformat:#yy MMM;"
					+ "horizontalAxis.h-axis.period:monthly;"
					+ "volumeline.upper-h-axis.period:monthly;"
					+ "verticalGridPeriod:monthly;";
		} else if (dateRange.equals("6m")) {
			addDateRangeToCommand("6m");
			
			if(lockedPeriod.isEmpty())
				setPeriod("weekly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.upperformat:MMM;"
					+ "horizontalAxis.h-axis.lowerformat:#yy MMM;"
					+ "horizontalAxis.h-axis.period:monthly;"
					+ "volumeline.upper-h-axis.period:monthly;"
					+ "verticalGridPeriod:monthly;";
		} else if (dateRange.equals("ytd")) {
			addDateRangeToCommand("ytd");
			
			if(lockedPeriod.isEmpty())
				setPeriod("weekly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.upperformat:MMM;"
					+ "horizontalAxis.h-axis.lowerformat:#yy MMM;"
					+ "horizontalAxis.h-axis.period:monthly;"
					+ "volumeline.upper-h-axis.period:monthly;"
					+ "verticalGridPeriod:monthly;";
		} else if (dateRange.equals("1y")) {
			addDateRangeToCommand("1y");
			
			if(lockedPeriod.isEmpty())
				setPeriod("weekly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:#yy MMM;"
					+ "horizontalAxis.h-axis.upperformat:MMM;"
					+ "horizontalAxis.h-axis.lowerformat:#yy MMM;"
					+ "horizontalAxis.h-axis.period:monthly;"
					+ "volumeline.upper-h-axis.period:monthly;"
					+ "verticalGridPeriod:monthly;";
		} else if (dateRange.equals("3y")) {
			addDateRangeToCommand("3y");
			
			if(lockedPeriod.isEmpty())
				setPeriod("monthly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.startingupperformat:yyyy;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:yyyy;"
					+ "horizontalAxis.h-axis.upperformat:yyyy;"
					+ "horizontalAxis.h-axis.lowerformat:yyyy;"
					+ "horizontalAxis.h-axis.period:yearly;"
					+ "volumeline.upper-h-axis.period:yearly;"
					+ "verticalGridPeriod:yearly;";
		} else if (dateRange.equals("5y")) {
			addDateRangeToCommand("5y");
			
			if(lockedPeriod.isEmpty())
				setPeriod("monthly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.startingupperformat:yyyy;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:yyyy;"
					+ "horizontalAxis.h-axis.upperformat:yyyy;"
					+ "horizontalAxis.h-axis.lowerformat:yyyy;"
					+ "horizontalAxis.h-axis.period:yearly;"
					+ "volumeline.upper-h-axis.period:yearly;"
					+ "verticalGridPeriod:yearly;";
		} else if (dateRange.equals("10y")) {
			addDateRangeToCommand("10y");
			
			if(lockedPeriod.isEmpty())
				setPeriod("monthly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.startingupperformat:yyyy;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:yyyy;"
					+ "horizontalAxis.h-axis.upperformat:yyyy;"
					+ "horizontalAxis.h-axis.lowerformat:yyyy;"
					+ "horizontalAxis.h-axis.period:yearly;"
					+ "volumeline.upper-h-axis.period:yearly;"
					+ "verticalGridPeriod:yearly;";
		} else if (dateRange.equals("max")) {
			// "max" is sent as a 100-year range, while the dateRange field keeps "max" so that
			// templates save the code.
			addDateRangeToCommand("100y");
			
			if(lockedPeriod.isEmpty())
				setPeriod("monthly");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.startingupperformat:yyyy;"
					+ "horizontalAxis.h-axis.StartingLowerFormat:yyyy;"
					+ "horizontalAxis.h-axis.upperformat:yyyy;"
					+ "horizontalAxis.h-axis.lowerformat:yyyy;"
					+ "horizontalAxis.h-axis.period:yearly;"
					+ "volumeline.upper-h-axis.period:yearly;"
					+ "verticalGridPeriod:yearly;";
		} else {
			// probably custom range
			addDateRangeToCommand(dateRange);

			if(lockedPeriod.isEmpty())
				setPeriod("intraday5");
			else
				setPeriod(lockedPeriod);
			
			hAxisLabelsSettingsPart = "horizontalAxis.h-axis.StartingUpperFormat:EEE HH:mm;"
			+ "horizontalAxis.h-axis.StartingLowerFormat:EEE HH:mm;"
			+ "horizontalAxis.h-axis.upperformat:HH:mm;"
			+ "horizontalAxis.h-axis.lowerformat:HH:mm;"
			+ "horizontalAxis.h-axis.period:intraday120;"
			+ "volumeline.upper-h-axis.period:intraday120;"
			+ "verticalGridPeriod:intraday60;";
		}
	}

	private void addDateRangeToCommand(final String dateRange) {
		dateRangeCommandPart = ";main.daterange:" + dateRange + ";";
		addDateRange = true;
	}

	/*
	 * chart studies part
	 */
	public void setIndicator(final String command) {
		// An empty string turns the indicator part off; any other text is sent verbatim.
		indicatorCommandPart = command;
		if (command.equals("")) {
			this.addIndicator = false;
		} else
			this.addIndicator = true;
	}

	public void setComparison(final String command) {
		// As with indicators, an empty string disables the comparison part.
		comparisonCommandPart = command;
		if (command.equals("")) {
			addComparison = false;
		} else
			addComparison = true;
	}

	public String getComparisonCommandPart() {
		return comparisonCommandPart;
	}

	public void setChartStyle(final String style) {
		chartStyle = style;
		// The same style applies to the main and comparison series; "mountain", in any letter
		// case, also adds a gradient fill.
		chartStyleCommandPart = ";main.style:" + style + "; comparison.style:"
				+ style + ";";

		if(style.equalsIgnoreCase("mountain")) {//fill the chart
			chartStyleCommandPart += "chart.gradient:true;";
		}
		
		addChartStyle = true;
	}

	public void setPeriod(final String periodCommand) {
		period = periodCommand;
		periodCommandPart = ";main.period:" + periodCommand + ";";
		
		// The date-range check reads the fragment stored by the last setMainDateRange, so a period
		// set after a 1d range also gets the flag.
		if (periodCommand.equals("intraday5") || dateRangeCommandPart.equals(";main.daterange:1d;")) {
			periodCommandPart += ";main.RelativeToLastTradingDay:true;";
		}
		addPeriod = true;

	}

	public void switchVolume() {
		// Toggles from the current flag, e.g. a hidden volume becomes
		// ";volume.show:true;volumeline.show:true;".
		if (showVolume) {
			volumeCommandPart = ";volume.show:false;volumeline.show:false;";
		} else {
			volumeCommandPart = ";volume.show:true;volumeline.show:true;";
		}
		showVolume = !showVolume;
	}

	public void showVolume(final boolean show) {
		showVolume = show;

		if (showVolume)
			volumeCommandPart = ";volume.show:true;volumeline.show:true;";
		else
			volumeCommandPart = ";volume.show:false;volumeline.show:false;";
	}

	public void switchGrid() {
		if (showGrid) {
			gridCommandPart = ";showVerticalGrid:false;"
					+ "\tshowHorizontalGrid:false;";
			showGrid = false;
		} else {
			gridCommandPart = ";showVerticalGrid:true;"
					+ "\tshowHorizontalGrid:true;";
			showGrid = true;
		}
	}

	public void showGrid(final boolean show) {
		showGrid = show;

		if (showGrid) {
			gridCommandPart = ";showVerticalGrid:true;"
					+ "\tshowHorizontalGrid:true;";
		} else
			gridCommandPart = ";showVerticalGrid:false;"
					+ "\tshowHorizontalGrid:false;";
	}

	/**
	 * Leaves relativeScale as it was; setValueScale also clears it.
	 */
	public void setLinearScale() {
		scaleType = Constants.SCALE_TYPE_LINEAR;
		scaleTypeCommandPart = ";main.ScaleType:linear";
		addScaleType = true;
	}

	public void setLogScale() {
		scaleType = Constants.SCALE_TYPE_LOG;
		scaleTypeCommandPart = ";main.ScaleType:logarithmic";
		relativeScale = false;
		addScaleType = true;
	}

	public void setValueScale() {
		relativeScale = false;
		this.setLinearScale();
	}

	public void setRelativeScale() {
		scaleType = Constants.SCALE_TYPE_RELATIVE;
		scaleTypeCommandPart = ";main.ScaleType:relative";
		relativeScale = true;
		addScaleType = true;
	}

	public boolean isScaleRelative() {
		return relativeScale;
	}

	public boolean isScaleLogarythmic() {
		// Reads the fragment rather than scaleType, so it is false until setLogScale has run.
		return scaleTypeCommandPart.contains("logarithmic");
	}

	public String getTemplateCommand() {
		StringBuffer templateCommand = new StringBuffer();

		// Unset fields such as period or chartStyle are written as the text "null" by string
		// concatenation.
		templateCommand.append("dateRange:" + dateRange).append(";");
		templateCommand.append("period:" + period).append(";");
		templateCommand.append("chartStyle:" + chartStyle).append(";");
		templateCommand.append("showVolume:" + showVolume).append(";");
		templateCommand.append("showGrid:" + showGrid).append(";");
		templateCommand.append("scaleType:" + scaleType).append(";");

		// URL-encoding keeps the ';' and ':' inside indicator and comparison commands from
		// splitting the template when it is read back.
		templateCommand.append("indicator:"
				+ URLEncoder.encode(indicatorCommandPart)).append(";");
		templateCommand.append("comparison:"
				+ URLEncoder.encode(comparisonCommandPart)).append(";");

		return templateCommand.toString();
	}

	/**
	 * Entries are applied in order, so the saved period, coming after dateRange, overrides the
	 * default period chosen by setMainDateRange. Unknown keys are ignored.
	 */
	public void applyTemplateCommand(final String commandLine) {
		final StringTokenizer tokens = new StringTokenizer(commandLine, ";");

		String command = "";
		String commandText = "";

		while (tokens.hasMoreTokens()) {
			commandText = tokens.nextToken();

			StringTokenizer providersStr = new StringTokenizer(commandText, ":");
			// An entry with more than one ':' has three or more parts and falls through to empty
			// text, so it is skipped. Example: "indicator:" gives one part, so the indicator is
			// cleared.
			if (providersStr.countTokens() == 2) {
				command = providersStr.nextToken().trim();
				commandText = providersStr.nextToken().trim();
			} else if (providersStr.countTokens() == 1) {
				command = providersStr.nextToken().trim();
				commandText = "";
			} else {
				command = "";
				commandText = "";
			}

			if (command.equals("dateRange")) {
				// The placeholder keeps the current date range unchanged.
				if (!commandText.equals("__DATE_RANGE_PLACEHOLDER__")) {
					this.setMainDateRange(commandText);
				}
			} else if (command.equals("period")) {
				this.setPeriod(commandText);
			} else if (command.equals("chartStyle")) {
				this.setChartStyle(commandText);
			} else if (command.equals("showVolume")) {
				// Any text but "true", including an empty value, hides the volume; grid handling
				// below works the same way.
				this.showVolume(commandText.equals("true") ? true : false);
			} else if (command.equals("showGrid")) {
				this.showGrid(commandText.equals("true") ? true : false);
			} else if (command.equals("scaleType")) {
				// Any value other than linear or log selects the relative scale.
				if (commandText.equals(Constants.SCALE_TYPE_LINEAR)) {
					this.setValueScale();
				} else if (commandText.equals(Constants.SCALE_TYPE_LOG)) {
					this.setLogScale();
				} else {
					this.setRelativeScale();
				}
			} else if (command.equals("indicator")) {
				// The decoded text rebuilds the IndicatorUtil singleton first and is then stored
				// as the indicator fragment.
				commandText = URLDecoder.decode(commandText);
				IndicatorUtil.getInstance()
						.buildIndicatorsFromString(commandText);
				this.setIndicator(commandText);
			} else if (command.equals("comparison")) {
				commandText = URLDecoder.decode(commandText);
				ComparisonUtil.getInstance().buildComparisonsFromString(
						commandText);
				this.setComparison(commandText);
			}
		}
	}
}
