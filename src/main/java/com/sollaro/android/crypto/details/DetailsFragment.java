/*
 * Shows one symbol's detail screen: the quote header, market cap and 24h volume for coins, four
 * performance periods, a chart with selectable date ranges, and open/high/low for the range on
 * screen. The symbol id is read from shared preferences under CURRENT_DETAILS_SYMBOL_ID and looked
 * up in DataConfiguration's symbol lists; onCreateView then binds the views, fills the values and
 * configures the chart, which reports back through setDisplayedData and setProgresBarVisibility.
 * Menu actions need a user token and open dialogs that create a price alert or add the symbol to a
 * watchlist, while portfolioSummaryResult starts a portfolio picker that leads to a buy-position
 * form and a date picker. Fetcher and executor callbacks act only on error number "0". Push
 * bundles update the last price, change percent and date/time in place.
 */
package com.sollaro.android.crypto.details;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sollaro.android.charting.ChartingView;
import com.sollaro.android.charting.SimpleFinanceChartingView;
import com.sollaro.android.charting.chartengine.data.VisibleDataSet;
import com.sollaro.android.charting.interfaces.IDataUser;
import com.sollaro.android.charting.interfaces.IProgressBarHolder;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.CreateLimitsSender;
import com.sollaro.android.crypto.datafetching.ILimitsErrorNumberConsumer;
import com.sollaro.android.crypto.datafetching.SymbolChartDataFetcher;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PorfolioBuyPositionExecutor;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioSummaryFetcher;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.AddWatchlistSymbolExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.login.LoginActivity;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.model.Limit;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.DecimalDigitsInputFilter;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.PushTextHighlighting;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DetailsFragment extends TTFragment implements IPushMessageHandler, IProgressBarHolder,
		IDataUser, WatchlistSummaryFetcher.IWatchlistSummaryConsumer,
		AddWatchlistSymbolExecutor.IAddSymbolConsumer,
		PortfolioSummaryFetcher.IPortfolioSummaryConsumer,
		PorfolioBuyPositionExecutor.IBuyPositionConsumer {

	/**
	 * Both sizes are passed to PushTextHighlighting when a pushed last price is shown, and both
	 * hold the same value.
	 */
	private final static float bigTextSize = 20;
	private final static float smallTextSize = 20;

	/**
	 * Stays null when the stored id cannot be resolved; onCreateView then returns the layout with
	 * only the name and exchange views bound.
	 */
	private Symbol mainSymbol;
	private String symbolId;
	/**
	 * Range code handed to the chart: "3m", "1w", "ytd", "1y", "10y", or a 12- or 24-hour range
	 * computed by Util. It is reset to "3m" whenever the symbol changes.
	 */
	private String currentDateRange = "3m";
	/**
	 * Label shown in the open/high/low boxes. It starts as the raw code "3m" and becomes a
	 * localized string only after a range button is tapped.
	 */
	private String displayCurrentDateRange = "3m";
	private ProgressBar progressBar;
	private TextView name;
	private TextView exchangeName;
	private TextView last;
	private TextView currency;
	private TextView changePercent;
	private TextView date;
	private TextView time;
	private TextView marketCapLabel;
	private TextView marketCapValue;
	private TextView volume24hLabel;
	private TextView volume24hValue;
	private TextView oneWeekPerformance;
	private TextView oneMonthPerformance;
	private TextView sixMonthsPerformance;
	private TextView oneYearPerformance;
	private SimpleFinanceChartingView chart;
	private TextView twelveHours;
	private TextView oneDay;
	private TextView oneWeek;
	private TextView threeMonths;
	private TextView ytd;
	private TextView oneYear;
	private TextView allYears;
	private View mainView;
	private ChartStyleManager chartStyleManager;
	private AlertDialog selectSymbolsAlertDialog;
	/**
	 * Used by the limit plus and minus buttons: at most five fraction digits, with trailing zeros
	 * dropped, so 0.123456 shows as 0.12346 and 2.50000 as 2.5. The separator comes from the
	 * locale returned by Util.getLocale.
	 */
	private DecimalFormat fiveDecimalFormatter = new DecimalFormat("0.#####",
			new DecimalFormatSymbols(Util.getLocale()));
	private Drawable addToWatchlistMenuIcon;
	private AlertDialog watchlistDialog;
	private AlertDialog portfolioDialog;
	private AlertDialog buyPositionDialog;
	private EditText symbolPriceEditText;
	private TextView dateBuy;
	/**
	 * ISO date-time string sent with a buy position. It is set to the current time when the buy
	 * dialog opens and replaced when the date picker's OK is pressed.
	 */
	private String selectedDate;

	/**
	 * Last visible data set the chart reported through setDisplayedData. setChartDataValues reads
	 * it and can run before any set has arrived, in which case it throws inside its try and only
	 * logs.
	 */
	private VisibleDataSet displayedDataSet;

	public static DetailsFragment newInstance() {
		DetailsFragment fragment = new DetailsFragment();
		return fragment;
	}

	public DetailsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same key is written by the exchange picker in ExchangeChangeListener. The default is
		// an empty string when nothing is stored.
		symbolId = getActivity().getSharedPreferences(
				"com.sollaro.android.crypto", Context.MODE_PRIVATE)
				.getString("CURRENT_DETAILS_SYMBOL_ID", "");
		// Any exception from the lookup is swallowed and leaves mainSymbol null.
		try {
			mainSymbol = SymbolsArrayUtil.findSymbolById(symbolId, DataConfiguration.getInstance()
					.coinsSymbols, DataConfiguration.getInstance().commonSymbolsList);
		} catch (Exception ex) {

		}
		// Needed for onCreateOptionsMenu to be called, which puts the alert and watchlist actions
		// in the menu.
		setHasOptionsMenu(true);
	}

	/**
	 * Returns null when the stored id did not resolve.
	 */
	public Symbol getMainSymbol() {
		return this.mainSymbol;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Android calls onAttach before onCreate, so on the first attachment symbolId has not been
		// read from preferences yet. This lookup uses getInstance(context) for the coin list, not
		// the context-free getInstance used elsewhere.
		if (mainSymbol == null ) {
			try {
				mainSymbol = SymbolsArrayUtil.findSymbolById(symbolId, DataConfiguration
								.getInstance(context).coinsSymbols,
						DataConfiguration.getInstance().commonSymbolsList);
			} catch (Exception ex) {

			}
		}
		// This is also created lazily in buildChart, and the chart receives it as an option.
		chartStyleManager = new ChartStyleManager(context);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.details_overview, container,
				false);

		name = (TextView) mainView.findViewById(R.id.currencyName);

		exchangeName = (TextView) mainView.findViewById(R.id.exchangeName);
		// The listener is set before the null check, so the label is tappable even without a
		// symbol; the handler catches the exception that follows.
		exchangeName.setOnClickListener(new ExchangeChangeListener());

		if (this.mainSymbol == null) {
			return mainView;
		}

		// With no alternative exchanges the compound drawables are cleared so the label shows no
		// indicator. The listener also opens nothing in this case because it checks for a size
		// above 0.
		if (this.mainSymbol.sameSymbolsOnDifferentCryptoExchange.size() < 1) {
			exchangeName.setCompoundDrawables(null, null, null, null);
		}

		last = (TextView) mainView.findViewById(R.id.currencyLast);

		currency = (TextView) mainView.findViewById(R.id.currencyLastCurrency);

		changePercent = (TextView) mainView
				.findViewById(R.id.currency_changePercent);

		date = (TextView) mainView.findViewById(R.id.date);

		time = (TextView) mainView.findViewById(R.id.time);

		marketCapLabel = (TextView) mainView.findViewById(R.id.marketCapLabel);
		marketCapValue = (TextView) mainView.findViewById(R.id.marketCapValue);

		volume24hLabel = (TextView) mainView.findViewById(R.id.vol24hLabel);
		volume24hValue = (TextView) mainView.findViewById(R.id.vol24hValue);

		// This call must come after the four market cap and volume views are bound, because it
		// reads all of them.
		marketCapAndVol24HVisibility();

		// performance
		oneWeekPerformance = (TextView) mainView
				.findViewById(R.id.oneWeekPerformance);

		oneMonthPerformance = (TextView) mainView
				.findViewById(R.id.oneMonthPerformance);

		sixMonthsPerformance = (TextView) mainView
				.findViewById(R.id.sixMonthPerformance);

		oneYearPerformance = (TextView) mainView
				.findViewById(R.id.oneYearPerformance);
		// end performance

		// chart init
		chart = (SimpleFinanceChartingView) mainView.findViewById(R.id.chart);
		// end chart init

		progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);

		// chart dates
		twelveHours = (TextView) mainView.findViewById(R.id.twelveHours);
		// dateRangeListener is a field initialized during construction, so it already exists when
		// the views are bound here.
		twelveHours.setOnClickListener(dateRangeListener);

		oneDay = (TextView) mainView.findViewById(R.id.oneDay);
		oneDay.setOnClickListener(dateRangeListener);

		oneWeek = (TextView) mainView.findViewById(R.id.oneWeek);
		oneWeek.setOnClickListener(dateRangeListener);

		threeMonths = (TextView) mainView.findViewById(R.id.threeMonts);
		threeMonths.setOnClickListener(dateRangeListener);

		ytd = (TextView) mainView.findViewById(R.id.ytd);
		ytd.setOnClickListener(dateRangeListener);

		oneYear = (TextView) mainView.findViewById(R.id.oneYear);
		oneYear.setOnClickListener(dateRangeListener);

		allYears = (TextView) mainView.findViewById(R.id.allYears);
		allYears.setOnClickListener(dateRangeListener);

		// Order matters: the values need the bound views, buildChart needs chart, and
		// setAllViewsGray needs all seven range buttons. The three-months button is then
		// highlighted to match the chart's initial "3m" range.
		setSymbolValues();
		buildChart(false);
		setAllViewsGray();
		threeMonths.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_selected));

		return mainView;
	}

	private void marketCapAndVol24HVisibility() {
		// Market cap and volume exist only for coins. Other symbols hide both label/value pairs
		// with GONE, which also removes the space they take.
		if (mainSymbol.coin != null) {
			marketCapLabel.setVisibility(View.VISIBLE);
			marketCapValue.setVisibility(View.VISIBLE);
			volume24hLabel.setVisibility(View.VISIBLE);
			volume24hValue.setVisibility(View.VISIBLE);

		} else {
			marketCapLabel.setVisibility(View.GONE);
			marketCapValue.setVisibility(View.GONE);
			volume24hLabel.setVisibility(View.GONE);
			volume24hValue.setVisibility(View.GONE);
		}
	}

	private void setSymbolValues() {
		// title
		name.setText(mainSymbol.getName());
		exchangeName.setText(mainSymbol.stockExchangeName);
		last.setText(mainSymbol.quote.getLast());
		String lastCurrency;
		// The quote currency is taken from a pair-style short name, from after the slash up to the
		// first space; for example "ABC/EUR X" gives "EUR". Names without a slash show "USD".
		if (mainSymbol.getShortName().contains("/")) {
			String name = mainSymbol.getShortName();
			lastCurrency = name.substring(name.indexOf("/") + 1, name.length());
			lastCurrency = lastCurrency.split(" ")[0];
		} else {
			lastCurrency = "USD";
		}

		currency.setText(lastCurrency);
		changePercent.setText(mainSymbol.quote.getChangePercent());

		// A negative change shows red; otherwise both are green.
		if (mainSymbol.quote.isChangeNegative()) {
			changePercent.setTextColor(ContextCompat.getColor(
					getActivity(), R.color.text_change_red));
			last.setTextColor(ContextCompat.getColor(
					getActivity(), R.color.text_change_red));
		} else {
			changePercent.setTextColor(ContextCompat.getColor(
					getActivity(), R.color.text_change_green));
			last.setTextColor(ContextCompat.getColor(
					getActivity(), R.color.text_change_green));
		}

		// Date and time come from the same quote timestamp, split by two formatters.
		date.setText(Formatters.formatToDateOnlyDetailsFormat(mainSymbol.quote
				.getDateTime()));
		time.setText(Formatters.formatToTimeOnlyDetailsFormat(mainSymbol.quote
				.getDateTime()));

		// Coin values are formatted with zero decimals. Visibility is applied again here so that a
		// symbol switched in through refreshViewsOnSymbolChanged shows or hides the rows to match.
		if (mainSymbol.coin != null) {
			Coin c = mainSymbol.coin;

			marketCapValue.setText(Formatters.formatToStandardNumber(c.marketCapUSD, 0));
			volume24hValue.setText(Formatters.formatToStandardNumber(c.volume24hInUSD,  0));

			marketCapAndVol24HVisibility();
		}

		// performance
		double presentOfChange = mainSymbol.quote.getPerformance("1w");
		// presentOfChange is reused for the keys "1w", "1m", "6m" and "1y"; its raw value only
		// picks the color, and the formatter produces the text.
		oneWeekPerformance.setText(Formatters.formatToPercent(presentOfChange));

		// Each period is colored red when below zero; zero and gains are colored green.
		if (presentOfChange < 0) {
			oneWeekPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_red));
		} else {
			oneWeekPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_green));
		}

		presentOfChange = mainSymbol.quote.getPerformance("1m");
		oneMonthPerformance.setText(Formatters.formatToPercent(presentOfChange));

		if (presentOfChange < 0) {
			oneMonthPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_red));
		} else {
			oneMonthPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_green));
		}

		presentOfChange = mainSymbol.quote.getPerformance("6m");
		sixMonthsPerformance.setText(Formatters.formatToPercent(presentOfChange));

		if (presentOfChange < 0) {
			sixMonthsPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_red));
		} else {
			sixMonthsPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_green));
		}

		presentOfChange = mainSymbol.quote.getPerformance("1y");
		oneYearPerformance.setText(Formatters.formatToPercent(presentOfChange));

		if (presentOfChange < 0) {
			oneYearPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_red));
		} else {
			oneYearPerformance.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_change_green));
		}
	}

	/**
	 * A null lookup result leaves the current symbol and views unchanged. Otherwise the range is
	 * reset to "3m" and the chart is rebuilt with invalidate set to true. Open/high/low are filled
	 * right away from displayedDataSet, which at that moment still holds the last set the chart
	 * reported.
	 */
	public void refreshViewsOnSymbolChanged(String newSymbolId) {

		Symbol s = SymbolsArrayUtil.findSymbolById(newSymbolId,
				DataConfiguration.getInstance().coinsSymbols, DataConfiguration.getInstance()
						.commonSymbolsList);
		if (s == null) {
			return;
		}
		this.mainSymbol = s;

		this.displayCurrentDateRange = "3m";
		this.currentDateRange = "3m";

		this.setSymbolValues();

		buildChart(true);
		setAllViewsGray();
		threeMonths.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_selected));

		setChartDataValues();
	}

	/**
	 * Passes every setting to the chart as a string-keyed option. Any exception is swallowed,
	 * including a null chart when onCreateView returned early. invalidate is false from
	 * onCreateView and true from refreshViewsOnSymbolChanged, so that the existing chart redraws.
	 */
	private void buildChart(boolean invalidate) {
		try {
			if (chartStyleManager == null) {
				chartStyleManager = new ChartStyleManager(getActivity());
			}

			chart.setOption("data_provider",
					new SymbolChartDataFetcher(getActivity(), mainSymbol));
			chart.setOption(
					"chart_style",
					chartStyleManager.getSavedChartStyle());

			chart.setOption("chart_tool",
					ChartingView.TOUCH_TOOL);

			float chartRatio;
			// Height is width divided by the ratio, so a 960 px wide chart is 200 px tall on a
			// tablet and 523 px on a phone, because the int cast drops 523.4 to 523.
			if (TTActivity.isTablet) {
				chartRatio = 4.8f;
			} else {
				chartRatio = 1.834f;
			}

			// getMeasuredWidth is 0 until the view has been through a measure pass, and both size
			// options are then 0.
			double chartWidth = chart.getMeasuredWidth();
			chart.setOption("CHART_WIDTH",
					(int) chartWidth);
			chart.setOption("CHART_HEIGHT",
					(int) (chartWidth / chartRatio));
			chart.setOption("CHART_RATIO", chartRatio);

			chart.setOption("symbol", mainSymbol.id);
			chart.setOption("symbol_name", mainSymbol.getName());

			// The font size is the default text size, in pixels, of a throwaway TextView.
			chart.setOption("font_size", new TextView(getActivity()).getTextSize());

			chart.setOption("LABELS_COLOR",
					"#818181");

			// The range always starts at "3m", even on a rebuild. This matches the reset in
			// refreshViewsOnSymbolChanged and the three-months highlight.
			chart.setOption("date_range", "3m");

			chart.setOption("back_color",
					"#1b1b1b");
			chart.setOption("MOUNTAIN_TOP_COLOR",
					"#e07f00");
			// This is an ARGB string: the background color with a 0x50 alpha.
			chart.setOption("MOUNTAIN_BOTTOM_COLOR",
					"#501b1b1b");

			chart.setOption("chart_style_manager",
					this.chartStyleManager);

			// The chart calls back into this fragment for the spinner through
			// setProgresBarVisibility and for the visible data through setDisplayedData.
			chart.setOption("progress_bar_holder", this);

			chart.setOption("data_user", this);

			chart.setOnClickListener(chartCycleOnClickListener);

			if (invalidate) {
				chart.invalidate();
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * A tap on the chart moves to the next chart style. Any exception, such as a failed cast, is
	 * logged.
	 */
	private final View.OnClickListener chartCycleOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				SimpleFinanceChartingView chart = (SimpleFinanceChartingView) v;
				chart.cycleChartStyle();
			} catch (Exception ex) {
				TTLog.e("Exception", "DetailsChartContainer "
						+ " chartCycleOnClickListener  " + ex.toString());
			}

		}
	};

	/**
	 * Shared by all seven range buttons, with identity comparison picking the one tapped. It
	 * highlights that button, sets currentDateRange and its label, and gives the chart a new data
	 * fetcher for the current symbol before invalidating it, so the chart redraws with the new
	 * range.
	 */
	private final View.OnClickListener dateRangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setAllViewsGray();
			((TextView) v).setTextColor(ContextCompat.getColor(getActivity(),
					R.color.chart_date_range_selected));
			// The 12-hour and 1-day codes are computed by Util at tap time, not fixed strings.
			if (v == DetailsFragment.this.twelveHours) {
				DetailsFragment.this.currentDateRange = Util
						.calculate12HoursDateRange();
				displayCurrentDateRange = getString(R.string.twelve_hours);
			}

			if (v == DetailsFragment.this.oneDay) {
				DetailsFragment.this.currentDateRange = Util
						.calculate24HoursDateRange();
				displayCurrentDateRange = getString(R.string.one_day);
			}

			if (v == DetailsFragment.this.oneWeek) {
				DetailsFragment.this.currentDateRange = "1w";
				displayCurrentDateRange = getString(R.string.one_week);
			}

			if (v == DetailsFragment.this.threeMonths) {
				DetailsFragment.this.currentDateRange = "3m";
				displayCurrentDateRange = getString(R.string.three_months);
			}

			if (v == DetailsFragment.this.ytd) {
				DetailsFragment.this.currentDateRange = "ytd";
				displayCurrentDateRange = getString(R.string.ytd);
			}

			if (v == DetailsFragment.this.oneYear) {
				DetailsFragment.this.currentDateRange = "1y";
				displayCurrentDateRange = getString(R.string.one_year);
			}

			if (v == DetailsFragment.this.allYears) {
				DetailsFragment.this.currentDateRange = "10y";
				displayCurrentDateRange = getString(R.string.all_years);
			}

			chart.setOption("date_range",
					DetailsFragment.this.currentDateRange);
			chart.setOption(
					"data_provider",
					new SymbolChartDataFetcher(getActivity(),
							DetailsFragment.this.mainSymbol));
			chart.invalidate();
		}
	};
	/**
	 * Index into DataConfiguration.watchlistSummaries, with -1 meaning none chosen.
	 * openWatchlistDialog gives each radio button its list position as its id, so a checked id is
	 * also the index.
	 */
	int selectedWatchlistPosition = -1;

	/**
	 * Resets all seven range buttons to the unselected color. Callers then color the active
	 * button.
	 */
	private void setAllViewsGray() {
		twelveHours.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
		oneDay.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
		oneWeek.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
		threeMonths.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
		ytd.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
		oneYear.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
		allYears.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.chart_date_range_unselected));
	}

	/**
	 * Index into portfolioSummaryList, set the same way by the portfolio picker. The buy button in
	 * openBuyPositionDialog reads it later.
	 */
	int selectedPortfolioPosition = -1;

	/**
	 * Lists the same symbol on other exchanges. Picking one replaces mainSymbol, saves its id
	 * under the key onCreate reads, and calls DetailsActivity.symbolChanged. Any exception is
	 * swallowed.
	 */
	class ExchangeChangeListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			try {

				if (mainSymbol.sameSymbolsOnDifferentCryptoExchange.size() > 0) {

					List<String> stockExchangeNames = new ArrayList<String>();
					for (int i = 0; i < mainSymbol.sameSymbolsOnDifferentCryptoExchange
							.size(); i++) {
						stockExchangeNames.add(mainSymbol.sameSymbolsOnDifferentCryptoExchange
								.get(i).stockExchangeName);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							DetailsFragment.this.getActivity(),R.style.AlertDialogCustom);

					LayoutInflater inflater = LayoutInflater
							.from(DetailsFragment.this.getActivity());

					final View symbolsDialogView = inflater.inflate(
							R.layout.stock_exchange_list_dalog, null);
					builder.setView(symbolsDialogView);

					final TextView dialogTitle = (TextView) symbolsDialogView
							.findViewById(R.id.dialogTitle);
					dialogTitle
							.setText(DetailsFragment.this.getString(R.string.choose_exchange));

					ListView list = (ListView) symbolsDialogView
							.findViewById(R.id.dialogList);

					ChooseExchangeDialogAdapter adapter = new ChooseExchangeDialogAdapter(
							DetailsFragment.this.getActivity(), stockExchangeNames);
					list.setAdapter(adapter);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
												int position, long id) {
							Symbol s = mainSymbol.sameSymbolsOnDifferentCryptoExchange
									.get(position);

							// mainSymbol is replaced before the activity check, so a detached
							// fragment still holds the new symbol even though nothing is saved.
							mainSymbol = s;

							if (DetailsFragment.this.getActivity() == null ) {
								return;
							}
							SharedPreferences.Editor editor = DetailsFragment.this.getActivity()
									.getSharedPreferences(
											"com.sollaro.android.crypto",
											Context.MODE_PRIVATE).edit();
							editor.putString(
									"CURRENT_DETAILS_SYMBOL_ID",
									mainSymbol.id);
							// commit writes synchronously, so the new id is stored before
							// symbolChanged is called.
							editor.commit();

							((DetailsActivity)DetailsFragment.this.getActivity()).symbolChanged();

							if (stockExchangesListDialog.isShowing()) {
								stockExchangesListDialog.dismiss();
							}
						}
					});

					// The field is assigned after the item listener is attached but before the
					// list can be tapped, so the listener finds it set.
					stockExchangesListDialog = builder.create();

					stockExchangesListDialog.show();

				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Holds the exchange picker so that its item listener can dismiss it.
	 */
	private AlertDialog stockExchangesListDialog = null;

	/**
	 * Each box (open, high, low) is an included layout with period, dataType and dataValue views.
	 * Open is the first value of the first bar, and high and low come from
	 * getHighestHighAndLowestLow as [high, low]; all are formatted with the quote's decimal count.
	 * A null data set or a missing view throws and is logged.
	 */
	private void setChartDataValues() {
		try {

			// 0. OPEN
			String open = Formatters.formatToStandardNumber(
					displayedDataSet.getBarAtIndex(0).getValue(0), mainSymbol.quote.decimals);
			((TextView) mainView.findViewById(R.id.open)
					.findViewById(R.id.period)).setText(displayCurrentDateRange);
			((TextView) mainView.findViewById(R.id.open)
					.findViewById(R.id.dataType)).setText(getString(R.string.open));
			((TextView) mainView.findViewById(R.id.open)
					.findViewById(R.id.dataValue)).setText(open);

			// 1. HIGH
			double high;
			double low;

			double[] valuesHighLow = displayedDataSet.getHighestHighAndLowestLow();
			high = valuesHighLow[0];
			low = valuesHighLow[1];

			String displayHigh = Formatters.formatToStandardNumber(high,
					mainSymbol.quote.decimals);
			((TextView) mainView.findViewById(R.id.high)
					.findViewById(R.id.period)).setText(displayCurrentDateRange);
			((TextView) mainView.findViewById(R.id.high)
					.findViewById(R.id.dataType)).setText(getString(R.string.high));
			((TextView) mainView.findViewById(R.id.high)
					.findViewById(R.id.dataValue)).setText(displayHigh);

			// 2. LOW
			String displayLow = Formatters.formatToStandardNumber(low, mainSymbol.quote.decimals);
			((TextView) mainView.findViewById(R.id.low)
					.findViewById(R.id.period)).setText(displayCurrentDateRange);
			((TextView) mainView.findViewById(R.id.low)
					.findViewById(R.id.dataType)).setText(getString(R.string.low));
			((TextView) mainView.findViewById(R.id.low)
					.findViewById(R.id.dataValue)).setText(displayLow);

		} catch (Exception ex) {
			TTLog.e("Exception", this.getClass().getSimpleName()
					+ " setChartDataValues " + ex.toString());
		}

	}

	/**
	 * The menu appears only because onCreate called setHasOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.details_overview_fragment, menu);
	}

	/**
	 * Both actions need a user token; without one a toast is shown and LoginActivity is started.
	 * The watchlist action uses cached summaries when there are any; otherwise it fetches them and
	 * watchlistSummaryFetched opens the dialog. Every branch, unknown items included, returns
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.action_add_allert) {

			if (AppConstants.hasUserToken(getActivity())) {
				openAlertDialog();
			} else {
				Util.showToast(context,
						getString(R.string.you_must_logged_in));
				startActivity(new Intent(getActivity(),
						LoginActivity.class));
			}
			return true;

		} else if (itemId == R.id.action_add_to_watchlist) {
			if (AppConstants.hasUserToken(getActivity())) {
				if (!DataConfiguration.getInstance().watchlistSummaries.isEmpty()) {

					openWatchlistDialog();
				} else {
					new WatchlistSummaryFetcher(getActivity()).getWatchlistSummary(this, this.getClass().getSimpleName());
				}
			} else {
				Util.showToast(context, getString(R.string.you_must_logged_in));
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			return true;

		} else {
			return true;
		}
	}

	/**
	 * Opens the portfolio picker only on "0"; any other error number does nothing.
	 */
	@Override
	public void portfolioSummaryResult(String errorNumber) {
		if (errorNumber.equalsIgnoreCase("0")) {

			openPortfolioDialog();
		}
	}

	@Override
	public void watchlistSummaryFetched(String errorNumber) {
		if (errorNumber.equalsIgnoreCase("0")) {

			openWatchlistDialog();
		}
	}

	/**
	 * Builds the price-alert dialog around one Limit that the listeners fill in as the user edits.
	 * OK sends it through CreateLimitsSender. The notification fields are preset, and the status
	 * starts at "1".
	 */
	private void openAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		final Limit limit = new Limit();
		limit.symbol = this.mainSymbol;
		// The limit's id is the symbol's id.
		limit.id = limit.symbol.id;
		limit.nfNotifyID = "sms";
		limit.nfTypeExt = "applepush";
		limit.nfStatus = "1";

		View body = inflater.inflate(R.layout.alerts, null);

		// symbol info
		TextView symbolName = (TextView) body.findViewById(R.id.symbolName);
		symbolName.setText(mainSymbol.getName());

		TextView symbolLast = (TextView) body.findViewById(R.id.symbolLast);
		symbolLast.setText(mainSymbol.quote.getLast());

		TextView symbolMarket = (TextView) body
				.findViewById(R.id.symbolMarket);
		symbolMarket.setText(mainSymbol.stockExchangeName);

		TextView symbolPercent = (TextView) body
				.findViewById(R.id.symbolPercent);
		symbolPercent.setText(mainSymbol.quote.getChangePercent());

		// Falls back to the inflated view's context when the inherited context field is null,
		// because the color lookups below need a context.
		if (context == null) {
			context = body.getContext();
		}

		// Unlike the header, a change that is neither positive nor negative is shown in white
		// here.
		if (mainSymbol.quote.isChangePositive()) {
			symbolPercent.setTextColor(ContextCompat.getColor(context,
					R.color.text_change_green));
		} else if (mainSymbol.quote.isChangeNegative()) {
			symbolPercent.setTextColor(ContextCompat.getColor(context,
					R.color.text_change_red));
		} else {
			symbolPercent.setTextColor(ContextCompat.getColor(context,
					R.color.text_white));
		}

		final TextView Ok = (TextView) body.findViewById(R.id.Ok);
		Ok.setVisibility(View.VISIBLE);

		final TextView Cancel = (TextView) body.findViewById(R.id.Cancel);

		// upper limit
		final EditText upperLimit = (EditText) body
				.findViewById(R.id.editTextUpperLimit);

		// fill symbols decimal's max
		upperLimit.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				7, 6) });

		// Both limits start at the last price. setNfValueByUserInput comes first because the upper
		// value is read back through getNfValueString. The Limit keeps a single nfValue, which the
		// lower-limit setup and each later edit overwrite.
		upperLimit.setText(mainSymbol.quote.getLast());
		limit.setNfValueByUserInput(mainSymbol.quote.getLast());
		limit.setCreateValueUpper(limit.getNfValueString());
		// Moves the cursor to the end of the prefilled text.
		upperLimit.setSelection(upperLimit.getText().length());

		upperLimit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// A non-empty entry updates the upper value and shows OK. Clearing the field
				// blanks the value and hides OK with INVISIBLE, which keeps its space. The watcher
				// also fires on setText from the plus and minus buttons, so their changes reach
				// the limit.
				if (!s.toString().equalsIgnoreCase("")) {

					limit.setNfValueByUserInput(s.toString());

					limit.setCreateValueUpper(limit.getNfValueString());

					Ok.setVisibility(View.VISIBLE);
				} else {
					limit.setCreateValueUpper("");
					if (limit.getCreateValueUpper().equalsIgnoreCase("")) {
						Ok.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// decreaser upper limit
		TextView upperLimitMinus = (TextView) body
				.findViewById(R.id.upperLimitMinus);
		// An empty field becomes "0" through prepareForCalculate before Util.reduceValue runs.
		// Results at or below zero are written as "0", so the field never shows a negative value.
		upperLimitMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double increasedValue = 0;
				increasedValue = Util.reduceValue(prepareForCalculate(upperLimit.getText()));
				if (increasedValue > 0) {
					upperLimit.setText(fiveDecimalFormatter
							.format(increasedValue));
					upperLimit.setSelection(upperLimit.getText().toString()
							.length());
				} else {
					upperLimit.setText("0");
					upperLimit.setSelection(upperLimit.getText().toString()
							.length());
				}
			}
		});

		// increaser upper limit
		TextView upperLimitPlus = (TextView) body
				.findViewById(R.id.upperLimitPlus);
		// Does nothing on an empty field. An infinite result from Util.increaseValue is ignored
		// and the text is left as it was.
		upperLimitPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (upperLimit.getText().length() > 0) {
					double increasedValue = 0;
					increasedValue = Util.increaseValue(prepareForCalculate(upperLimit.getText()));
					if (increasedValue > 0) {
						if (!Double.isInfinite(increasedValue)) {
							upperLimit.setText(fiveDecimalFormatter
									.format(increasedValue));
							upperLimit.setSelection(upperLimit.getText()
									.toString().length());
						}
					} else {
						if (!Double.isInfinite(increasedValue)) {
							upperLimit.setText("0");
							upperLimit.setSelection(upperLimit.getText()
									.toString().length());
						}
					}
				}
			}
		});

		// lower limit
		final EditText lowerLimit = (EditText) body
				.findViewById(R.id.editTextLowerLimit);

		// fill symbols decimal's max
		lowerLimit.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				7, 6) });

		// The lower limit mirrors the upper one; after these lines nfValue holds the last price
		// again.
		lowerLimit.setText(mainSymbol.quote.getLast());
		limit.setNfValueByUserInput(mainSymbol.quote.getLast());
		limit.setCreateValueLower(limit.getNfValueString());
		lowerLimit.setSelection(lowerLimit.getText().length());

		// Same rules as the upper watcher, but the edits go to the lower value.
		lowerLimit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().equalsIgnoreCase("")) {
					limit.setNfValueByUserInput(s.toString());

					limit.setCreateValueLower(limit.getNfValueString());
					Ok.setVisibility(View.VISIBLE);
				} else {
					limit.setCreateValueLower("");
					if (limit.getCreateValueLower().equalsIgnoreCase("")) {
						Ok.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// decreaser lower limit
		TextView lowerLimitMinus = (TextView) body
				.findViewById(R.id.lowerLimitMinus);
		// Same clamping to "0" as the upper minus button.
		lowerLimitMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double increasedValue = 0;
				increasedValue = Util.reduceValue(prepareForCalculate(lowerLimit.getText()));
				if (increasedValue > 0) {
					lowerLimit.setText(fiveDecimalFormatter
							.format(increasedValue));
					lowerLimit.setSelection(lowerLimit.getText().toString()
							.length());
				} else {
					lowerLimit.setText("0");
					lowerLimit.setSelection(lowerLimit.getText().toString()
							.length());
				}
			}
		});

		// increaser lower limit
		TextView lowerLimitPlus = (TextView) body
				.findViewById(R.id.lowerLimitPlus);
		// Skips an empty field and writes "0" for any result at or below zero.
		lowerLimitPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (lowerLimit.getText().length() > 0) {
					double increasedValue = 0;
					increasedValue = Util.increaseValue(prepareForCalculate(lowerLimit.getText()));
					if (increasedValue > 0) {
						lowerLimit.setText(fiveDecimalFormatter
								.format(increasedValue));
						lowerLimit.setSelection(lowerLimit.getText().toString()
								.length());
					} else {
						lowerLimit.setText("0");
						lowerLimit.setSelection(lowerLimit.getText().toString()
								.length());
					}
				}
			}
		});

		// edit comment
		EditText editTextComment = (EditText) body
				.findViewById(R.id.editTextComment);

		// The limit's comment tracks the text on every edit.
		editTextComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				limit.comment = s.toString();
			}
		});

		// checkBox active/unactive alert
		final CheckBox activeCheckBox = (CheckBox) body
				.findViewById(R.id.activeCheckBox);

		// nfStatus follows the box as "1" or "0". It stays at the preset "1" until the box is
		// first toggled, whatever the layout's initial checked state is.
		activeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							limit.nfStatus = "1";
						} else {
							limit.nfStatus = "0";
						}
					}
				});

		// Post final ALERT

		Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Falls back to a view's context when the fragment is detached.
				// LimitsErrorNumberConsumer receives the result, and the dialog closes right away
				// without waiting for it.
				if (getActivity() != null) {
					CreateLimitsSender sender = new CreateLimitsSender(getActivity(), new LimitsErrorNumberConsumer());
					sender.createLimits(limit);
				} else {
					CreateLimitsSender sender = new CreateLimitsSender(activeCheckBox.getContext(), new LimitsErrorNumberConsumer());
					sender.createLimits(limit);

				}

				DetailsFragment.this.selectSymbolsAlertDialog.dismiss();

			}
		});

		Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DetailsFragment.this.selectSymbolsAlertDialog.dismiss();
			}
		});

		builder.setView(body);

		selectSymbolsAlertDialog = builder.create();
		// Not cancelable, so only OK or Cancel closes it.
		selectSymbolsAlertDialog.setCancelable(false);
		selectSymbolsAlertDialog.show();

	}

	/**
	 * Reports the alert result as a toast: "0" means added, and anything else gives a generic
	 * error. The isAdded check skips the toast once the fragment is detached, because getString
	 * needs an attached fragment; exceptions are printed.
	 */
	class LimitsErrorNumberConsumer implements ILimitsErrorNumberConsumer {
		@Override
		public void showErrorNumber(String errorNumber) {

			try {
				if (isAdded()) {
					if (errorNumber.equals("0")) {
						Util.showToast(getActivity(), getString(R.string.alert_added));
					} else {
						Util.showToast(getActivity(), getString(R.string.went_wrong));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Lists the cached watchlist summaries as radio buttons. OK passes the checked watchlist's id
	 * and mainSymbol.id to AddWatchlistSymbolExecutor, and the reply arrives in addSymbolResult.
	 */
	private void openWatchlistDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View body = inflater.inflate(R.layout.pick_watchlist_portfolio_dialog,
				null);

		final RadioGroup group = (RadioGroup) body.findViewById(R.id.radioGroup);

		int userWatchlistsListCount = DataConfiguration.getInstance()
				.watchlistSummaries.size();
		RadioButton[] rb = new RadioButton[userWatchlistsListCount];

		for (int i = 0; i < userWatchlistsListCount; i++) {
			rb[i] = new RadioButton(getActivity());

			rb[i].setTextColor(getResources().getColor(R.color.text_white));
			rb[i].setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(
					getActivity(), R.color.text_white)));
			rb[i].setHighlightColor(getResources().getColor(R.color.text_white));

			rb[i].setText(DataConfiguration.getInstance().watchlistSummaries
					.get(i).getName());
			// Ids 0 to n-1 let the checked id serve as a list index. RadioGroup reports -1 when
			// nothing is checked.
			rb[i].setId(i);

			group.addView(rb[i]);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectedWatchlistPosition = checkedId;
			}
		});

		final TextView ok = (TextView) body.findViewById(R.id.ok);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read again from the group at click time, which overrides the change listener's
				// value. With nothing checked, OK just closes. With a selection the dialog stays
				// open until addSymbolResult reports success.
				selectedWatchlistPosition = group.getCheckedRadioButtonId();
				if (selectedWatchlistPosition != -1) {
					new AddWatchlistSymbolExecutor(getActivity()).addSymbolInWatchlist(
							DetailsFragment.this,
							DataConfiguration
									.getInstance().watchlistSummaries
									.get(selectedWatchlistPosition).getId(),
							mainSymbol.id, true);
					selectedWatchlistPosition = -1;
				} else {
					watchlistDialog.dismiss();
				}
			}
		});

		final TextView cancel = (TextView) body.findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				watchlistDialog.dismiss();
			}
		});

		builder.setView(body);

		watchlistDialog = builder.create();
		// Cancelable, unlike the alert dialog, so back or an outside tap also closes it.
		watchlistDialog.setCancelable(true);
		watchlistDialog.show();
	}

	/**
	 * Only "0" shows the toast and closes the dialog; other results leave it open.
	 */
	@Override
	public void addSymbolResult(String errorNumber, boolean isAdded) {
		if (errorNumber.equals("0")) {
			Toast.makeText(getActivity(), R.string.successfully_added,
					Toast.LENGTH_LONG).show();
			watchlistDialog.dismiss();
		}
	}

	/**
	 * Uses the same radio layout as the watchlist picker, filled from portfolioSummaryList with
	 * index ids. OK opens the buy form when a portfolio is checked and closes the picker either
	 * way.
	 */
	private void openPortfolioDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View body = inflater.inflate(R.layout.pick_watchlist_portfolio_dialog,
				null);

		final RadioGroup group = (RadioGroup) body.findViewById(R.id.radioGroup);

		int userMPortfolioListCount = DataConfiguration
				.getInstance().portfolioSummaryList.size();
		RadioButton[] rb = new RadioButton[userMPortfolioListCount];

		for (int i = 0; i < userMPortfolioListCount; i++) {
			rb[i] = new RadioButton(getActivity());

			rb[i].setTextColor(getResources().getColor(R.color.text_white));
			rb[i].setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(
					getActivity(), R.color.text_white)));
			rb[i].setHighlightColor(getResources().getColor(R.color.text_white));

			rb[i].setText(DataConfiguration.getInstance()
					.portfolioSummaryList.get(i).getName());
			rb[i].setId(i);

			group.addView(rb[i]);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				selectedPortfolioPosition = checkedId;
			}
		});

		TextView ok = (TextView) body.findViewById(R.id.ok);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPortfolioPosition = group.getCheckedRadioButtonId();
				if (selectedPortfolioPosition != -1) {
					openBuyPositionDialog();
					portfolioDialog.dismiss();
				} else {
					portfolioDialog.dismiss();
				}
			}
		});

		builder.setView(body);

		portfolioDialog = builder.create();
		portfolioDialog.setCancelable(true);
		portfolioDialog.show();
	}

	/**
	 * The buy form shows the symbol header, amount, price and buy date, and sends them through
	 * PorfolioBuyPositionExecutor with the portfolio chosen earlier. symbolPriceEditText and
	 * dateBuy are fields because the date picker and the listeners write to them.
	 */
	private void openBuyPositionDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View body = inflater.inflate(R.layout.buy_position_dialog, null);

		final ImageView coinIcon = (ImageView) body
				.findViewById(R.id.coinIcon);
		final TextView coinName = (TextView) body.findViewById(R.id.coinName);
		coinName.setText(mainSymbol.getName());

		TextView marketName = (TextView) body.findViewById(R.id.marketName);
		marketName.setText(mainSymbol.stockExchangeName);

		TextView lastValue = (TextView) body.findViewById(R.id.lastValue);
		lastValue.setText(mainSymbol.quote.getLast());

		TextView changePercent = (TextView) body
				.findViewById(R.id.changePercent);
		changePercent.setText(mainSymbol.quote.getChangePercent());

		// Uses the inherited context field directly; a change that is neither positive nor
		// negative is shown in white.
		if (mainSymbol.quote.isChangePositive()) {
			changePercent.setTextColor(ContextCompat.getColor(context,
					R.color.text_change_green));
		} else if (mainSymbol.quote.isChangeNegative()) {
			changePercent.setTextColor(ContextCompat.getColor(context,
					R.color.text_change_red));
		} else {
			changePercent.setTextColor(Color.WHITE);
		}

		final EditText sharesAmount = (EditText) body
				.findViewById(R.id.sharesAmount);
		// On gaining focus the cursor moves to the end. On losing it, values above 1 are rewritten
		// by Util.setValueByUserInput. A parse failure leaves 0, so text that cannot be parsed
		// stays as typed, and "0.5" is also left unchanged.
		sharesAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					Selection.setSelection(sharesAmount.getText(),
							sharesAmount.getText().length());
				} else {
					double valueForEditText = 0;
					try {
						valueForEditText = Formatters.parseStringToDouble((sharesAmount
								.getText().toString()));
					} catch (Exception e) {

					}

					if (!sharesAmount.getText().toString().isEmpty()) {
						if (valueForEditText > 1) {
							sharesAmount
									.setText(Util.setValueByUserInput(sharesAmount
											.getText().toString()));
						}
					}
				}
			}
		});

		symbolPriceEditText = (EditText) body.findViewById(R.id.symbolPrice);
		symbolPriceEditText.setText(mainSymbol.quote.getLast());

		dateBuy = (TextView) body.findViewById(R.id.dateBuy);
		dateBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPickDateDialog();
			}
		});

		// Same focus handling as the amount field.
		symbolPriceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					Selection.setSelection(symbolPriceEditText.getText(),
							symbolPriceEditText.getText().length());
				} else {
					double valueForEditText = 0;
					try {
						valueForEditText = Formatters.parseStringToDouble(symbolPriceEditText
								.getText().toString());
					} catch (Exception ex) {

					}

					if (!symbolPriceEditText.getText().toString().isEmpty()) {
						if (valueForEditText > 1) {
							symbolPriceEditText
									.setText(Util.setValueByUserInput(symbolPriceEditText
											.getText().toString()));
						}
					}
				}
			}
		});

		// get date

		Calendar cal = Calendar.getInstance();
		Date currentDate = cal.getTime();
		// Full month name, two-digit day and four-digit year, in the device's default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
		String initialDate = dateFormat.format(currentDate);
		// Today is sent unless the date picker replaces it.
		selectedDate = Formatters.formatToISODateTimeString(currentDate);

		dateBuy.setText(initialDate);

		// Util turns the name into a string resource name, which is then resolved to a drawable in
		// AppConstants.packageName. getIdentifier returns 0 when nothing matches, and the layout's
		// image then stays.
		String iconName = Util.drawableCoinIconNameCorrection(mainSymbol.getName());

		String firstSymbolIconName = Util.getStringResourceByName(iconName, getActivity());
		int imgId = getActivity().getResources().getIdentifier(
				firstSymbolIconName, "drawable", AppConstants.packageName);

		if (imgId > 0) {
			coinIcon.setImageResource(imgId);
		}

		TextView buyPoisitionButton = (TextView) body
				.findViewById(R.id.buyPositionButton);
		buyPoisitionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty amount falls back to the field's hint. Commas are stripped, so
				// "1,250.5" is sent as "1250.5".
				String numberOfCoins = sharesAmount.getText().toString()
						.isEmpty() ? sharesAmount.getHint().toString()
						: sharesAmount.getText().toString();

				numberOfCoins = numberOfCoins.replace(",", "");

				// An empty price falls back to the last quote; its grouping commas are dropped too.
				String price = symbolPriceEditText.getText().toString()
						.isEmpty() ? mainSymbol.quote.getLast()
						: symbolPriceEditText.getText().toString();
				price = price.replace(",", "");

				double valueForPrice = 0;
				valueForPrice = Formatters.parseStringToDouble(price);

				// Only a positive price is sent; zero or below shows a toast and the form stays
				// open.
				if (valueForPrice > 0) {

					PorfolioBuyPositionExecutor executor = new PorfolioBuyPositionExecutor(getActivity());
					// The portfolio index was set when the picker's OK was pressed.
					executor.buyPortfolioPosition(DetailsFragment.this, mainSymbol.id,
							DataConfiguration.getInstance()
									.portfolioSummaryList
									.get(selectedPortfolioPosition).getId(),
							numberOfCoins, price, selectedDate);

				} else {
					Toast.makeText(getActivity(), R.string.price_can_not_be,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		builder.setView(body);

		buyPositionDialog = builder.create();
		buyPositionDialog.setCancelable(true);
		buyPositionDialog.show();

	}

	/**
	 * On "0" a toast joins the symbol string resource with the symbol name, and the form closes.
	 * Other results leave it open.
	 */
	@Override
	public void buyPositionResult(String errorNumber) {
		if (errorNumber.equalsIgnoreCase("0")) {
			Toast.makeText(
					getActivity(),
					getString(R.string.symbol) + mainSymbol.getName()
							+ getString(R.string.successfully_added),
					Toast.LENGTH_SHORT).show();

			buyPositionDialog.dismiss();
		}

	}

	/**
	 * Opens at today. onDateChanged moves the calendar, and OK writes both the display text into
	 * dateBuy and the ISO string into selectedDate. It is not cancelable, and Cancel keeps the
	 * previous date.
	 */
	private void openPickDateDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View body = inflater.inflate(R.layout.pick_date_dialog, null);

		builder.setView(body);

		final AlertDialog alertDialog = builder.create();

		DatePicker datePicker = (DatePicker) body
				.findViewById(R.id.datePicker);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Calendar.set with these three fields keeps the current time of day, so
						// the ISO string carries the present clock time on the chosen date.
						calendar.set(year, monthOfYear, dayOfMonth);

					}
				});

		TextView ok = (TextView) body.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date currentDate = calendar.getTime();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"MMMM dd, yyyy");
				String initialDate = dateFormat.format(currentDate);
				dateBuy.setText(initialDate);

				selectedDate = Formatters.formatToISODateTimeString(calendar
						.getTime());
				alertDialog.dismiss();
			}
		});

		TextView cancel = (TextView) body.findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.dismiss();
			}
		});

		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Prepares limit text for Util's arithmetic. Empty gives "0", commas are removed and a leading
	 * dot gets a zero, so ".5" becomes "0.5" and "1,234.5" becomes "1234.5". Other text passes
	 * through unchanged.
	 */
	private String prepareForCalculate(CharSequence text) {
		String originalText = text.toString();
		String convertedText = "0";
		if (originalText.length() > 0) {
			originalText = originalText.replace(",", "");
			if (originalText.startsWith(".")) {
				originalText = "0"
						+ originalText.substring(1,
						originalText.length());
			}
			convertedText = originalText;
		}
		return convertedText;
	}

	/**
	 * The null check covers the case where onCreateView returned early without binding the bar.
	 */
	@Override
	public void setProgresBarVisibility(int visibility) {
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
	}

	/**
	 * Stored first so that setChartDataValues reads the new set.
	 */
	@Override
	public void setDisplayedData(VisibleDataSet dataSet) {
		displayedDataSet = dataSet;
		setChartDataValues();
	}

	/**
	 * Applies a pushed quote. Each of the three optional fields is updated in its own try, so one
	 * bad value does not stop the others.
	 */
	@Override
	public void handleBundlePushMessage(Bundle bundle) {

        // A pushed symbolId gets the "tts-" prefix before it is compared with mainSymbol.id. A
        // bundle without one is applied to whatever symbol is shown.
        String currentSymbol = bundle.getString("symbolId") != null ? "tts-" + bundle.getString("symbolId") : null;

        if (currentSymbol== null || currentSymbol.equals(mainSymbol.id)) {

        	String last = bundle.getString("last");
        	String changePercent = bundle.getString("changePercent");
        	String dateTime = bundle.getString("dateTime");

            if (changePercent != null) {
                try {
                    // The parsed value only picks the color; the text is formatted separately to
                    // two decimals.
                    double change = Formatters.parseStringToDouble(changePercent);
                    DetailsFragment.this.changePercent.setText(Formatters
                            .parseAndFormatToPercent(changePercent, 2));
                    // Here a change of exactly zero shows green, as in setSymbolValues.
                    if (change >= 0) {
                        DetailsFragment.this.changePercent
                                .setTextColor(ContextCompat.getColor(
                                        DetailsFragment.this.getActivity(),
                                        R.color.text_change_green));
                    } else {
                        DetailsFragment.this.changePercent
                                .setTextColor(ContextCompat.getColor(
                                        DetailsFragment.this.getActivity(),
                                        R.color.text_change_red));
                    }

                } catch (Exception ex) {
                    TTLog.e("Exception",
                            "DetailsFragment"
                                    + ".handleBundlePushMessage.handleMessage 1 "
                                    + ex.toString());
                }
            }
            if (last != null) {
                try {
                    // The old text is captured before setText so that PushTextHighlighting can
                    // compare the old and new prices.
                    String oldLast = DetailsFragment.this.last.getText().toString();
                    // The pushed price is reformatted with the quote's decimal count, as in the
                    // header.
                    String newLast = Formatters.formatToStandardNumber(Formatters
                                    .parseStringToDouble(last),
                            mainSymbol.quote.decimals);
                    DetailsFragment.this.last.setText(newLast);
                    PushTextHighlighting pushTextHighlighting = new PushTextHighlighting();
                    pushTextHighlighting.highlightTextView(
                            DetailsFragment.this.last, oldLast, newLast,
                            bigTextSize, smallTextSize);
                } catch (Exception ex) {
                    TTLog.e("Exception",
                            "DetailsFragment"
                                    + ".handleBundlePushMessage.handleMessage 2 "
                                    + ex.toString());
                }
            }
            if (dateTime != null) {
                try {
                    // The same pushed timestamp feeds both the date view and the time view.
                    DetailsFragment.this.date.setText(Formatters.formatToDateOnlyDetailsFormat(Formatters
                            .parseFullDateTimeString(dateTime)));
                    DetailsFragment.this.time.setText(Formatters.formatToTimeOnlyDetailsFormat(Formatters
                            .parseFullDateTimeString(dateTime)));

                } catch (Exception ex) {
                    TTLog.e("Exception",
                            "DetailsFragment"
                                    + ".handleBundlePushMessage.handleMessage 3 "
                                    + ex.toString());
                }

            }
        }

    }
}
