/*
 * Shows the user's price alerts in a swipe-to-delete list and runs the dialogs that create, edit
 * and delete them through server calls. The list is backed by notifyGetSummaries, one Limit paired
 * with its Symbol per row; mAdapter renders it, and each server callback trims or rebuilds it and
 * then notifies the adapter. Creating runs from the options menu or the empty-list button to the
 * symbol picker, then openAlertDialog and CreateLimitsSender; editing runs from a row tap to
 * openEditLimitDialog and EditLimitsFetcher, and both reload the whole list through
 * LimitsDataFetcher on success. Deleting starts from the slide menu, keeps the row index in
 * deletedPosition, and removes the row only after LimitsDataWiper reports success.
 */
package com.sollaro.android.crypto.alert;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.CreateLimitsSender;
import com.sollaro.android.crypto.datafetching.EditLimitsFetcher;
import com.sollaro.android.crypto.datafetching.IDeleteLimitsConsumer;
import com.sollaro.android.crypto.datafetching.IEditLimitConsumer;
import com.sollaro.android.crypto.datafetching.ILimitsDataConsumer;
import com.sollaro.android.crypto.datafetching.ILimitsErrorNumberConsumer;
import com.sollaro.android.crypto.datafetching.LimitsDataFetcher;
import com.sollaro.android.crypto.datafetching.LimitsDataWiper;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.model.Limit;
import com.sollaro.android.crypto.model.NotifyGetSummary;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.DecimalDigitsInputFilter;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.Util;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AlertFragment extends Fragment implements SlideAndDragListView.OnItemDeleteListener,
        SlideAndDragListView.OnMenuItemClickListener, IDeleteLimitsConsumer, ISelectedSymbolConsumer, AdapterView.OnItemClickListener {

    /**
     * Digit limits for typed alert prices: every price field gets a DecimalDigitsInputFilter
     * allowing 7 digits before the point and 6 after, and the zero written back when a value comes
     * out empty is formatted with 6 decimals.
     */
    public static final int ALERT_DIGITS_AFTER_ZERO = 6;
    public static final int ALERT_DIGITS_BEFORE_ZERO = 7;
    private View mainView;
    /**
     * Rows of the alert list, one Limit with its Symbol each. mAdapter reads this list directly,
     * so every change to it must be followed by notifyDataSetChanged. The server callbacks clear
     * and refill it, or remove one entry from it, in place.
     */
    private ArrayList<NotifyGetSummary> notifyGetSummaries;
    private SlideAndDragListView listView;
    private Menu listRowMenu;
    /**
     * Index of the row whose delete is waiting for a server answer. It is set when the slide-out
     * delete finishes and read by processingResult. It holds one position only, so each answer is
     * applied to the most recently deleted row.
     */
    private int deletedPosition = -1;
    /**
     * Read once, in fillInicialViews, to decide whether the add-alert button is shown and wired
     * when the view is built. Later changes in row count are handled by processingResult and
     * LimitsDataConsumer instead.
     */
    private boolean emptyLimitList = true;
    /**
     * Error number the server callbacks treat as success; any other string counts as a failure.
     */
    private static final String RESULT_OK = "0";
    private ImageView addNewAlertButton;
    /**
     * Symbol picker dialog, kept so selectedSymbol can dismiss it before opening the create
     * dialog.
     */
    private AlertDialog selectSymbolDialog;
    /**
     * The create or edit form dialog. Both openAlertDialog and openEditLimitDialog store their
     * dialog here, and their OK and Cancel handlers dismiss whatever dialog this field holds when
     * clicked.
     */
    private AlertDialog selectSymbolsAlertDialog;
    /**
     * Formatter taken by index ALERT_DIGITS_BEFORE_ZERO from the shared array, with no thousands
     * separator. The plus and minus buttons use it to write the stepped value back into a price
     * field.
     */
    private DecimalFormat alertDecimalFormatter = Formatters.noThousandsSeparatorDecimalFormatters[ALERT_DIGITS_BEFORE_ZERO];


    /**
     * Used when the system re-creates the fragment. It starts empty, and AlertActivity puts a new
     * one with the fetched alerts in its place.
     */
    public AlertFragment() {
        this(new ArrayList<NotifyGetSummary>(), true);
    }

    /**
     * The list is stored as given, not copied, so the caller's list and the rows shown are the
     * same object. isEmpty only decides whether the add button is shown at first.
     */
    public AlertFragment(ArrayList<NotifyGetSummary> notifyGetSummaries, boolean isEmpty) {
        this.notifyGetSummaries = notifyGetSummaries;
        emptyLimitList = isEmpty;
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called, which is how the
        // add-alert action reaches openDialogForPickSymbol.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.alert_fragment, container, false);
        // Looked up before fillInicialViews runs, because that method and processingResult both
        // use this field.
        addNewAlertButton = mainView.findViewById(R.id.addNewAlertButton);

        fillInicialViews(mainView);
        return mainView;
    }


    private void fillInicialViews(View view) {
        // When the list starts non-empty, the button keeps the visibility given by the layout and
        // gets no click handler until processingResult empties the list.
        if (emptyLimitList) {
            addNewAlertButton.setVisibility(View.VISIBLE);
            addNewAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDialogForPickSymbol();
                }
            });
        }
        // initMenu must run first: initUiAndListener hands listRowMenu to the list, and it would
        // still be null otherwise.
        initMenu();
        initUiAndListener(view);
    }


    public void initMenu() {
        // The row menu has a single item: a red delete button with the wiper icon, 200 wide. It is
        // placed on direction -1, the side onMenuItemClick answers with 2.
        listRowMenu = new Menu(false);
        MenuItem menuItemDeleteRow = new MenuItem.Builder().setWidth(200)
                .setBackground(new ColorDrawable(getResources().getColor(R.color.delete_watchlist_item_red)))
                .setDirection(-1).setIcon(getResources().getDrawable(R.drawable.watchlist_wiper_row_icon))
                .build();
        listRowMenu.addItem(menuItemDeleteRow);
    }


    /**
     * Wires the alert list to the slide menu and the adapter, with this fragment as the listener
     * for row deletes, menu buttons and row taps.
     */
    public void initUiAndListener(View view) {
        listView = view.findViewById(R.id.alertsListView);
        listView.setMenu(listRowMenu);
        listView.setAdapter(mAdapter);
        listView.setOnItemDeleteListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemClickListener(this);
    }


    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        // SlideAndDragListView reads the returned code to choose what happens next. Button 0 on
        // direction -1, the delete item from initMenu, returns 2, and the delete flow continues in
        // onItemDeleteAnimationFinished. Button 1 on direction 1 returns 1. Any other combination
        // returns 0.
        if (direction != -1) {
            if (direction == 1 && buttonPosition == 1) {
                return 1;
            }
        } else if (buttonPosition == 0) {
            return 2;
        }
        return 0;
    }


    /**
     * Renders notifyGetSummaries. It holds no data of its own, so it shows whatever the list holds
     * at the last notifyDataSetChanged.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return notifyGetSummaries.size();
        }


        @Override
        public Object getItem(int position) {
            return notifyGetSummaries.get(position);
        }


        @Override
        public long getItemId(int position) {
            // The id comes from the summary's hashCode rather than its position.
            return notifyGetSummaries.get(position).hashCode();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // View holder pattern: a new row is inflated and its five text views looked up once.
            // Reused rows get them back from the tag instead of calling findViewById again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_list_row, null);
                viewHolder.symbolName = convertView.findViewById(R.id.symbolName);
                viewHolder.stockExchangeName = convertView.findViewById(R.id.marketName);
                viewHolder.changePercent = convertView.findViewById(R.id.changePercent);
                viewHolder.last = convertView.findViewById(R.id.last);
                viewHolder.alertLimitValue = convertView.findViewById(R.id.alertValue);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            NotifyGetSummary notifyGetSummary = notifyGetSummaries.get(position);
            Limit limit = notifyGetSummary.getLimit();
            Symbol symbol = notifyGetSummary.getSymbol();

            // Status "1" (case ignored) marks an active alert and shows the name in white; any
            // other status shows it in gray.
            if (limit.getNfStatus().equalsIgnoreCase("1")) {
                viewHolder.symbolName.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
            } else {
                viewHolder.symbolName.setTextColor(ContextCompat.getColor(getActivity(), R.color.list_text_gray));
            }
            viewHolder.symbolName.setText(symbol.getName());
            viewHolder.stockExchangeName.setText(symbol.stockExchangeName);
            viewHolder.last.setText(symbol.quote.getLast());
            // Only a negative change turns the last price and the percent red. A zero change is
            // shown green like a rise, unlike the dialogs, which use white for it.
            if (symbol.quote.isChangeNegative()) {
                viewHolder.changePercent.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
                viewHolder.last.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
            } else {
                viewHolder.changePercent.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
                viewHolder.last.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
            }
            viewHolder.changePercent.setText(symbol.quote.getChangePercent());

            // Type "Limit" (case ignored) shows the value as an upper bound, with any other type
            // shown as a lower bound. An empty value is shown as 0.0000, so type "limit" with
            // value "" shows "> 0.0000".
            if (notifyGetSummary.getLimit().getNfType().equalsIgnoreCase("Limit")) {
                String limitValue = notifyGetSummary.getLimit().getNfValueString();
                if (limitValue.isEmpty()) limitValue = "0.0000";
                viewHolder.alertLimitValue.setText("> " + limitValue);
            } else {
                String limitValue = notifyGetSummary.getLimit().getNfValueString();
                if (limitValue.isEmpty()) limitValue = "0.0000";
                viewHolder.alertLimitValue.setText("< " + limitValue);
            }

            return convertView;
        }


        class ViewHolder {
            private TextView symbolName;
            private TextView stockExchangeName;
            private TextView changePercent;
            private TextView last;
            private TextView alertLimitValue;
        }
    };


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes notifyGetSummaries directly. The dialog gets the row's own Limit
        // object, so edits show up in that row as soon as the list is redrawn.
        NotifyGetSummary notifyGetSummary = notifyGetSummaries.get(i);
        Symbol symbol = notifyGetSummary.getSymbol();
        openEditLimitDialog(notifyGetSummary.getLimit(), symbol);
    }


    /**
     * Opens the edit dialog for a limit from the list. The Limit object is the one held by the
     * list row, and every field change is written into it directly; Cancel or a refused edit puts
     * back the value, comment and status it had.
     */
    private void openEditLimitDialog(Limit limit, Symbol symbol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // These fields are set on the shared Limit before the snapshot below, so putBack does not
        // undo them; only the value, comment and status are restored.
        limit.symbol = symbol;
        limit.id = limit.symbol.id;
        limit.nfNotifyID = "sms";
        limit.nfTypeExt = "applepush";
        // The current value string is passed to setPreparedNfValue before any field can change it.
        limit.setPreparedNfValue(limit.getNfValueString());
        final String shownValue = limit.getNfValueString();
        final String shownComment = limit.comment;
        final String shownStatus = limit.nfStatus;
        final Runnable putBack = new Runnable() {
            @Override
            public void run() {
                limit.setNfValueString(shownValue);
                limit.comment = shownComment;
                limit.nfStatus = shownStatus;
            }
        };

        final View limitView = inflater.inflate(R.layout.alerts, null);

        TextView alertTitle = limitView.findViewById(R.id.add_alert_title);
        alertTitle.setText(R.string.edit_alert);

        TextView symbolNameTv = limitView.findViewById(R.id.symbolName);
        symbolNameTv.setText(symbol.getName());

        TextView symbolLastTv = limitView.findViewById(R.id.symbolLast);
        symbolLastTv.setText(symbol.quote.getLast());

        TextView symbolMarketNameTv = limitView.findViewById(R.id.symbolMarket);
        symbolMarketNameTv.setText(symbol.stockExchangeName);

        TextView symbolPercentTv = limitView.findViewById(R.id.symbolPercent);
        symbolPercentTv.setText(symbol.quote.getChangePercent());

        // Three colours: green for a rise, red for a fall, and white when the quote reports
        // neither.
        if (symbol.quote.isChangePositive()) {
            symbolPercentTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (symbol.quote.isChangeNegative()) {
            symbolPercentTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            symbolPercentTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
        }

        RelativeLayout uperLimit = limitView.findViewById(R.id.uperLimit);
        RelativeLayout lowerLimit = limitView.findViewById(R.id.lowerLimit);

        final TextView okButton = limitView.findViewById(R.id.Ok);
        okButton.setVisibility(View.VISIBLE);
        TextView cancelButton = limitView.findViewById(R.id.Cancel);

        // Only one bound is editable when editing: type "Limit" shows the upper field and hides
        // the lower one, and any other type does the reverse.
        if (limit.getNfType().equalsIgnoreCase("Limit")) {
            lowerLimit.setVisibility(View.GONE);
            final EditText uperLimitEditText = limitView.findViewById(R.id.editTextUpperLimit);

            // The filter is set before setText, so the stored value is also subject to the 7
            // before and 6 after digit limit when it is filled in.
            uperLimitEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(ALERT_DIGITS_BEFORE_ZERO, ALERT_DIGITS_AFTER_ZERO)});
            uperLimitEditText.setText(limit.getNfValueString());
            // The watcher below is added only after setText, so filling the field does not run it.
            // These two calls make the same updates the watcher would have made for the starting
            // value.
            limit.setNfValueByUserInput(limit.getNfValueString());
            limit.setCreateValueUpper(limit.getNfValueString());

            uperLimitEditText.setSelection(limit.getNfValueString().length());
            uperLimitEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs only when focus leaves the field and the Limit's lower create value is
                    // non-empty. Then the field is overwritten with what setNfValueByTTWS derives
                    // from that value, or 0 with six decimals when getNfValue comes back empty.
                    // That setText runs the text watcher, which writes the value into the Limit
                    // again.
                    if (!hasFocus) {
                        if (!limit.getCreateValueLower().equalsIgnoreCase("")) {
                            limit.setNfValueByTTWS(limit.getCreateValueLower());
                            String nfValue = limit.getNfValue();
                            if (nfValue.isEmpty()) {
                                nfValue = Formatters.formatToStandardDoubleNumber(0.0, ALERT_DIGITS_AFTER_ZERO);
                            }
                            EditText editText = (EditText) v;
                            editText.setText(nfValue);
                        }
                    }
                }
            });

            uperLimitEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String editValue = editable.toString();
                    // An empty field clears the upper create value and hides OK. INVISIBLE keeps
                    // the button's space in the layout. The Limit keeps its last non-empty value,
                    // and while OK is hidden, Cancel is the only way out of the dialog.
                    if (editValue.equalsIgnoreCase("")) {
                        limit.setCreateValueUpper("");
                        if (limit.getCreateValueUpper().equalsIgnoreCase("")) {
                            okButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Each non-empty edit goes into the Limit at once through
                        // setNfValueByUserInput. The normalised string is then copied into the
                        // upper create value, and OK is shown again.
                        limit.setNfValueByUserInput(editable.toString());
                        limit.setCreateValueUpper(limit.getNfValueString());
                        okButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            TextView uperLimitMinus = limitView.findViewById(R.id.upperLimitMinus);
            uperLimitMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field counts as "0" through prepareForCalculate. A stepped value
                    // above zero is formatted with alertDecimalFormatter; anything at or below
                    // zero is written as "0", so the field never goes negative. Either setText
                    // runs the text watcher, which stores the new value.
                    double newValue = Util.reduceValue(prepareForCalculate(uperLimitEditText.getText()));
                    if (newValue > 0.0) {
                        uperLimitEditText.setText(alertDecimalFormatter.format(newValue));
                        uperLimitEditText.setSelection(uperLimitEditText.getText().toString().length());
                    } else {
                        uperLimitEditText.setText("0");
                        uperLimitEditText.setSelection(uperLimitEditText.getText().toString().length());
                    }
                }
            });

            TextView uperLimitPlus = limitView.findViewById(R.id.upperLimitPlus);
            uperLimitPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike minus, plus does nothing while the field is empty.
                    if (uperLimitEditText.getText().length() > 0) {
                        double newValue = Util.increaseValue(prepareForCalculate(uperLimitEditText.getText()));
                        if (newValue > 0.0) {
                            uperLimitEditText.setText(alertDecimalFormatter.format(newValue));
                            uperLimitEditText.setSelection(uperLimitEditText.getText().toString().length());
                        } else {
                            uperLimitEditText.setText("0");
                            uperLimitEditText.setSelection(uperLimitEditText.getText().toString().length());
                        }
                    }
                }
            });
        } else {
            // Lower-bound branch: the same steps as the upper branch, but using the lower field
            // and the lower create value. Its focus check reads the upper create value instead.
            uperLimit.setVisibility(View.GONE);
            final EditText lowerLimitEditText = limitView.findViewById(R.id.editTextLowerLimit);

            // The filter comes before setText here too, so the stored value goes through the same
            // digit limits.
            lowerLimitEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(ALERT_DIGITS_BEFORE_ZERO, ALERT_DIGITS_AFTER_ZERO)});
            lowerLimitEditText.setText(limit.getNfValueString());
            // The watcher is added later, so these two calls stand in for it for the starting
            // value.
            limit.setNfValueByUserInput(limit.getNfValueString());
            limit.setCreateValueLower(limit.getNfValueString());

            lowerLimitEditText.setSelection(limit.getNfValueString().length());
            lowerLimitEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only when focus leaves and the upper create value is non-empty: the field is
                    // replaced with what setNfValueByTTWS gives for it, or six-decimal zero if
                    // that comes back empty. The watcher then stores it again.
                    if (!hasFocus) {
                        if (!limit.getCreateValueUpper().equalsIgnoreCase("")) {
                            limit.setNfValueByTTWS(limit.getCreateValueUpper());
                            String nfValue = limit.getNfValue();
                            if (nfValue.isEmpty()) {
                                nfValue = Formatters.formatToStandardDoubleNumber(0.0, ALERT_DIGITS_AFTER_ZERO);
                            }
                            EditText editText = (EditText) v;
                            editText.setText(nfValue);
                        }
                    }
                }
            });

            lowerLimitEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String editValue = editable.toString();
                    // An empty field clears the lower create value and hides OK until some text
                    // returns; the Limit keeps its previous value meanwhile.
                    if (editValue.equalsIgnoreCase("")) {
                        limit.setCreateValueLower("");
                        if (limit.getCreateValueLower().equalsIgnoreCase("")) {
                            okButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        limit.setNfValueByUserInput(editable.toString());
                        limit.setCreateValueLower(limit.getNfValueString());
                        okButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            TextView lowerLimitMinus = limitView.findViewById(R.id.lowerLimitMinus);
            lowerLimitMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input is stepped from "0". Results at or below zero become "0", and
                    // the watcher stores whatever is written.
                    double newValue = Util.reduceValue(prepareForCalculate(lowerLimitEditText.getText()));
                    if (newValue > 0.0) {
                        lowerLimitEditText.setText(alertDecimalFormatter.format(newValue));
                        lowerLimitEditText.setSelection(lowerLimitEditText.getText().toString().length());
                    } else {
                        lowerLimitEditText.setText("0");
                        lowerLimitEditText.setSelection(lowerLimitEditText.getText().toString().length());
                    }
                }
            });

            TextView lowerLimitPlus = limitView.findViewById(R.id.lowerLimitPlus);
            lowerLimitPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plus is ignored on an empty field.
                    if (lowerLimitEditText.getText().length() > 0) {
                        double newValue = Util.increaseValue(prepareForCalculate(lowerLimitEditText.getText()));
                        if (newValue > 0.0) {
                            lowerLimitEditText.setText(alertDecimalFormatter.format(newValue));
                            lowerLimitEditText.setSelection(lowerLimitEditText.getText().toString().length());
                        } else {
                            lowerLimitEditText.setText("0");
                            lowerLimitEditText.setSelection(lowerLimitEditText.getText().toString().length());
                        }
                    }
                }
            });
        }

        EditText comment = limitView.findViewById(R.id.editTextComment);
        // Filled before the watcher is attached, so the starting text does not pass through it.
        // After that, every keystroke is written straight into the shared Limit, and putBack
        // restores the comment on Cancel.
        comment.setText(limit.getComment());
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String commentText = editable.toString();
                limit.comment = commentText;
            }
        });

        CheckBox activeCheckBox = limitView.findViewById(R.id.activeCheckBox);
        // Checked exactly when status is "1" (case ignored). The listener is attached afterwards,
        // so setting the starting state does not change nfStatus.
        activeCheckBox.setChecked(limit.getNfStatus().equalsIgnoreCase("1"));
        activeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    limit.nfStatus = "1";
                } else {
                    limit.nfStatus = "0";
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away without waiting for the server. The row already
                // holds the edited values, and EditLimitsConsumer either reloads the list or runs
                // putBack when the answer arrives.
                EditLimitsFetcher editLimitsFetcher = new EditLimitsFetcher(getActivity());
                editLimitsFetcher.editLimits(new EditLimitsConsumer(putBack), limit);
                selectSymbolsAlertDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the value, comment and status typed into the shared Limit. Without it,
                // the row would keep edits that were never sent.
                putBack.run();
                selectSymbolsAlertDialog.dismiss();
            }
        });

        builder.setView(limitView);
        selectSymbolsAlertDialog = builder.create();
        // Back and outside touches do not close the form, so it always ends through OK or Cancel,
        // and an edit is always either sent or put back.
        selectSymbolsAlertDialog.setCancelable(false);
        selectSymbolsAlertDialog.show();
    }


    /**
     * Builds one summary for each pair whose Limit id equals a Symbol's id, appending to
     * notifyGetSummaries. A limit with no matching symbol is dropped, and one matching two symbols
     * is added twice. It appends rather than replacing, so the caller clears the list first. The
     * return value is always null and unused.
     */
    private NotifyGetSummary preparedNotifyGetSummary(ArrayList<Limit> limits, ArrayList<Symbol> symbols) {
        for (Limit limit : limits) {
            for (Symbol symbol : symbols) {
                if (limit.getId().equals(symbol.id)) {
                    notifyGetSummaries.add(new NotifyGetSummary(limit, symbol));
                }
            }
        }
        return null;
    }


    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // The row is still in notifyGetSummaries here; it is removed only in processingResult, and
        // only if the server reports success. The delete request sends the limit's nfID, not its
        // id.
        deletedPosition = position;
        Limit limit = notifyGetSummaries.get(position).getLimit();
        LimitsDataWiper wiper = new LimitsDataWiper(getActivity());
        wiper.deleteLimit(limit.nfID, this);
    }


    @Override
    public void processingResult(String errorNumber) {
        // The answer can arrive after the fragment has left its activity. In that case the method
        // returns before touching views, strings or toasts.
        if (getActivity() == null) {
            return;
        }
        if (errorNumber.equals(RESULT_OK)) {
            // Removes the row at the position stored when the delete was sent.
            notifyGetSummaries.remove(deletedPosition);
            // When the last alert is gone, the list is hidden and the add button is shown and
            // wired, the same as for an empty list at start. Otherwise the list stays and the
            // button is hidden.
            if (notifyGetSummaries.size() < 1) {
                addNewAlertButton.setVisibility(View.VISIBLE);
                addNewAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDialogForPickSymbol();
                    }
                });
                listView.setVisibility(View.INVISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                addNewAlertButton.setVisibility(View.INVISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            Util.showToast(getActivity(), getString(R.string.successfully_deleted));
        } else {
            // On failure the data is left as it was, so the row is still in notifyGetSummaries.
            Util.showToast(getActivity(), getString(R.string.went_wrong));
        }
    }


    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.alerts_fragment, menu);
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Every item returns true, including items other than the add action, so all of them are
        // reported as handled here.
        if (item.getItemId() == R.id.action_add_allert) {
            openDialogForPickSymbol();
        }
        return true;
    }


    private void openDialogForPickSymbol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The picker lists the coins held by DataConfiguration. This fragment is passed as the
        // consumer, so a pick comes back through selectedSymbol.
        final AlertPickSymbolAdapter listAdapter = new AlertPickSymbolAdapter(getActivity(), DataConfiguration.getInstance().coins, this);

        final View dialogView = inflater.inflate(R.layout.dialog_symbol_list, null);

        // A local list view that shadows the alert list field; it belongs only to the picker
        // dialog.
        ListView listView = dialogView.findViewById(R.id.listView);
        listView.setSelector(getActivity().getDrawable(R.drawable.list_selector));

        View footer = dialogView.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        final EditText editText = dialogView.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change. The loupe icon is shown only while the search text is
                // empty and removed as soon as anything is typed.
                listAdapter.getFilter().filter(s);
                if (s.length() == 0) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.action_search_loupe, 0);
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView.setAdapter(listAdapter);

        builder.setView(dialogView);
        // Unlike the form dialogs, this one is left cancelable, so the user can close it without
        // picking.
        selectSymbolDialog = builder.create();

        selectSymbolDialog.show();
    }

    @Override
    public void selectedSymbol(final Coin coin) {
        // The picker is closed before the form opens. The alert is created for the coin's
        // maxVolumeSymbol, not for a symbol the user chooses directly.
        selectSymbolDialog.dismiss();
        openAlertDialog(coin.maxVolumeSymbol);
    }

    private void openAlertDialog(final Symbol symbol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A new Limit that lives only in this dialog; Cancel simply drops it. nfStatus starts as
        // "1" and changes only when the box is toggled. The box's starting checked state comes
        // from the layout, not from this value.
        final Limit limit = new Limit();
        limit.symbol = symbol;
        limit.id = limit.symbol.id;
        limit.nfNotifyID = "sms";
        limit.nfTypeExt = "applepush";
        limit.nfStatus = "1";
        final View limitView = inflater.inflate(R.layout.alerts, null);

        TextView symbolNameTv = limitView.findViewById(R.id.symbolName);
        symbolNameTv.setText(symbol.getName());

        TextView symbolLastTv = limitView.findViewById(R.id.symbolLast);
        symbolLastTv.setText(symbol.quote.getLast());

        TextView symbolMarketNameTv = limitView.findViewById(R.id.symbolMarket);
        symbolMarketNameTv.setText(symbol.stockExchangeName);

        TextView symbolPercentTv = limitView.findViewById(R.id.symbolPercent);
        symbolPercentTv.setText(symbol.quote.getChangePercent());
        if (symbol.quote.isChangePositive()) {
            symbolPercentTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (symbol.quote.isChangeNegative()) {
            symbolPercentTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            symbolPercentTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
        }

        final TextView okButton = limitView.findViewById(R.id.Ok);
        okButton.setVisibility(View.VISIBLE);
        TextView cancelButton = limitView.findViewById(R.id.Cancel);

        final EditText uperLimit = limitView.findViewById(R.id.editTextUpperLimit);

        uperLimit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(ALERT_DIGITS_BEFORE_ZERO, ALERT_DIGITS_AFTER_ZERO)});
        // Both bound fields start at the last quote. Each one is sent through
        // setNfValueByUserInput and then copied into its own create value, upper or lower.
        uperLimit.setText(symbol.quote.getLast());
        limit.setNfValueByUserInput(symbol.quote.getLast());
        limit.setCreateValueUpper(limit.getNfValueString());
        // The cursor goes to the end of what the field took: a quote with more digits than the
        // filter allows leaves it empty.
        uperLimit.setSelection(uperLimit.getText().length());

        // Both fields write through setNfValueByUserInput into the same value on this Limit, so
        // the field edited last decides it. The two create values are tracked apart.
        uperLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String editValue = editable.toString();
                // Emptying either field hides OK, and typing into either field shows it again. So
                // with one field empty and the other edited, OK is visible.
                if (editValue.equalsIgnoreCase("")) {
                    limit.setCreateValueUpper("");
                    if (limit.getCreateValueUpper().equalsIgnoreCase("")) {
                        okButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    limit.setNfValueByUserInput(editable.toString());
                    limit.setCreateValueUpper(limit.getNfValueString());
                    okButton.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView uperLimitMinus = limitView.findViewById(R.id.upperLimitMinus);
        uperLimitMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same stepping as in the edit dialog: empty counts as "0", results at or below
                // zero become "0", and the watcher stores the new text.
                double newValue = Util.reduceValue(prepareForCalculate(uperLimit.getText()));
                if (newValue > 0.0) {
                    uperLimit.setText(alertDecimalFormatter.format(newValue));
                    uperLimit.setSelection(uperLimit.getText().toString().length());
                } else {
                    uperLimit.setText("0");
                    uperLimit.setSelection(uperLimit.getText().toString().length());
                }
            }
        });

        TextView uperLimitPlus = limitView.findViewById(R.id.upperLimitPlus);
        uperLimitPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus needs some text in the field; an empty field is left as it is.
                if (uperLimit.getText().length() > 0) {
                    double newValue = Util.increaseValue(prepareForCalculate(uperLimit.getText()));
                    if (newValue > 0.0) {
                        uperLimit.setText(alertDecimalFormatter.format(newValue));
                        uperLimit.setSelection(uperLimit.getText().toString().length());
                    } else {
                        uperLimit.setText("0");
                        uperLimit.setSelection(uperLimit.getText().toString().length());
                    }
                }
            }
        });

        // The lower field is prepared like the upper one; the filter goes on before setText.
        final EditText lowerLimit = limitView.findViewById(R.id.editTextLowerLimit);

        lowerLimit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(ALERT_DIGITS_BEFORE_ZERO, ALERT_DIGITS_AFTER_ZERO)});
        lowerLimit.setText(symbol.quote.getLast());
        // Sets the shared value to the same quote again and records it as the lower create value.
        // The watcher is attached after this, so the starting fill does not run it.
        limit.setNfValueByUserInput(symbol.quote.getLast());
        limit.setCreateValueLower(limit.getNfValueString());
        lowerLimit.setSelection(lowerLimit.getText().length());

        lowerLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String editValue = editable.toString();
                // Emptying the lower field clears its create value and hides OK until text
                // returns.
                if (editValue.equalsIgnoreCase("")) {
                    limit.setCreateValueLower("");
                    if (limit.getCreateValueLower().equalsIgnoreCase("")) {
                        okButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    limit.setNfValueByUserInput(editable.toString());
                    limit.setCreateValueLower(limit.getNfValueString());
                    okButton.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView lowerLimitMinus = limitView.findViewById(R.id.lowerLimitMinus);
        lowerLimitMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from "0" when the field is empty and writes "0" in place of any result at
                // or below zero.
                double newValue = Util.reduceValue(prepareForCalculate(lowerLimit.getText()));
                if (newValue > 0.0) {
                    lowerLimit.setText(alertDecimalFormatter.format(newValue));
                    lowerLimit.setSelection(lowerLimit.getText().toString().length());
                } else {
                    lowerLimit.setText("0");
                    lowerLimit.setSelection(lowerLimit.getText().toString().length());
                }
            }
        });

        TextView lowerLimitPlus = limitView.findViewById(R.id.lowerLimitPlus);
        lowerLimitPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on an empty field changes nothing.
                if (lowerLimit.getText().length() > 0) {
                    double newValue = Util.increaseValue(prepareForCalculate(lowerLimit.getText()));
                    if (newValue > 0.0) {
                        lowerLimit.setText(alertDecimalFormatter.format(newValue));
                        lowerLimit.setSelection(lowerLimit.getText().toString().length());
                    } else {
                        lowerLimit.setText("0");
                        lowerLimit.setSelection(lowerLimit.getText().toString().length());
                    }
                }
            }
        });

        EditText comment = limitView.findViewById(R.id.editTextComment);
        // This form has no starting comment; each edit replaces the comment on the new Limit.
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String commentText = editable.toString();
                limit.comment = commentText;
            }
        });

        CheckBox activeCheckBox = limitView.findViewById(R.id.activeCheckBox);
        // No starting state is set here, so the status stays "1" until the user toggles the box.
        activeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    limit.nfStatus = "1";
                } else {
                    limit.nfStatus = "0";
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the server answers. LimitsErrorNumberConsumer reloads
                // the list or shows an error toast when the answer comes.
                CreateLimitsSender createLimitsSender = new CreateLimitsSender(getActivity(), new LimitsErrorNumberConsumer());
                createLimitsSender.createLimits(limit);
                selectSymbolsAlertDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSymbolsAlertDialog.dismiss();
            }
        });

        builder.setView(limitView);
        selectSymbolsAlertDialog = builder.create();
        // Not cancelable, so the form ends only through OK or Cancel.
        selectSymbolsAlertDialog.setCancelable(false);
        selectSymbolsAlertDialog.show();
    }


    /**
     * Turns field text into a number string for Util's step helpers. Commas are stripped first, a
     * leading dot is dropped and "0" put in front, and empty text gives "0". For example,
     * "1,250.5" becomes "1250.5".
     */
    private String prepareForCalculate(CharSequence text) {
        String noCommaUserInputNumber = "0";
        String userInputToOneCharBiggerNull = text.toString();
        if (userInputToOneCharBiggerNull.length() > 0) {
            String newUserInputSplitCommaOne = userInputToOneCharBiggerNull.replace(",", "");
            if (newUserInputSplitCommaOne.startsWith(".")) {
                String noPointPaymentInput = newUserInputSplitCommaOne.substring(1, newUserInputSplitCommaOne.length());
                noCommaUserInputNumber = "0" + noPointPaymentInput;
            } else {
                noCommaUserInputNumber = newUserInputSplitCommaOne;
            }
        }
        return noCommaUserInputNumber;
    }


    /**
     * Receives the answer to an edit and holds the dialog's putBack, so a refused edit can restore
     * that dialog's Limit.
     */
    class EditLimitsConsumer implements IEditLimitConsumer {

        private final Runnable putBack;

        EditLimitsConsumer(Runnable putBack) {
            this.putBack = putBack;
        }

        @Override
        public void editLimitsResult(String errorNumber) {
            // Returns early once the fragment has left its activity, leaving the shared Limit and
            // the list as they are.
            if (getActivity() == null) {
                return;
            }
            // A non-zero result puts the row back as it was and shows no message.
            if (errorNumber.equalsIgnoreCase("0")) {
                // On success the whole list is fetched again, not patched, so the rows come back
                // rebuilt from server data.
                LimitsDataFetcher limitsDataFetcher = new LimitsDataFetcher(getActivity(), new LimitsDataConsumer());
                limitsDataFetcher.fetchLimitsData();
            } else {
                putBack.run();
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Rebuilds the rows from a fresh fetch of limits and symbols.
     */
    class LimitsDataConsumer implements ILimitsDataConsumer {

        @Override
        public void limitsFetched(final ArrayList<Limit> limits, final ArrayList<Symbol> symbols) {
            if (getActivity() == null) {
                return;
            }
            // Views and the adapter are changed on the UI thread, since this callback makes no
            // promise about which thread it runs on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first because preparedNotifyGetSummary only appends.
                    notifyGetSummaries.clear();
                    preparedNotifyGetSummary(limits, symbols);
                    mAdapter.notifyDataSetChanged();
                    // The list is shown and the add button hidden whatever the number of summaries
                    // built.
                    listView.setVisibility(View.VISIBLE);
                    addNewAlertButton.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Receives the answer to a create request.
     */
    class LimitsErrorNumberConsumer implements ILimitsErrorNumberConsumer {

        @Override
        public void showErrorNumber(String errorNumber) {
            if (getActivity() == null) {
                return;
            }
            if (errorNumber.equals(RESULT_OK)) {
                // A new alert shows up only through this full reload; the Limit from the dialog is
                // never added to the list directly.
                new LimitsDataFetcher(getActivity(), new LimitsDataConsumer()).fetchLimitsData();
                Util.showToast(getActivity(), getString(R.string.alert_added));
            } else {
                Util.showToast(getActivity(), getString(R.string.went_wrong));
            }
        }
    }
}
