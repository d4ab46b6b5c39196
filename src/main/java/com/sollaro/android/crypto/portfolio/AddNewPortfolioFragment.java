/*
 * Collects a new portfolio's name, invested capital, currency and grouping type, then asks
 * CreatePortfolioExecutor to create it. Two dialogs write the chosen currency and type straight
 * into the currencyName and portfolioType text views, and the type dialog also sets the shared
 * groupAllPosition flag. On a "0" create result the fragment fetches the portfolio summary, and on
 * a "0" summary result it switches to PortfolioFragment. Values are read from the views only when
 * the create button is pressed.
 */
package com.sollaro.android.crypto.portfolio;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.CreatePortfolioExecutor;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioSummaryFetcher;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;

public class AddNewPortfolioFragment extends TTFragment implements CreatePortfolioExecutor.IPortfolioCreateConsumer, PortfolioSummaryFetcher.IPortfolioSummaryConsumer
{
    private TextView currencyName;
    private TextView portfolioType;
    /**
     * The dialog switches compare the views' displayed text against these strings, so the radio
     * button labels must equal them exactly for preselection and the grouping flag to work.
     */
    private final String EUR="EUR",USD="USD",CHF="CHF",JPY="JPY",GBP="GBP",CAD="CAD";
    private final String SEPARATE_ALL_POSITIONS="Separate all positions";
    private final String GROUP_ALL_POSITIONS="Group all positions";
    /**
     * Sent as the yes or no string resource; it stays false, and "no" is sent, unless the type
     * dialog selects the grouping label.
     */
    private boolean groupAllPosition=false;


    public static AddNewPortfolioFragment newInstance()
    {
        return new AddNewPortfolioFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        toolbarCustomization();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set in onResume rather than onCreate so the title is applied again each time the
        // fragment comes back to the front.
        listActivity.setTitle(getString(R.string.add_new_portfolio));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.add_new_portfolio_fragment, container, false);
        final EditText inputPortfolioName=(EditText)view.findViewById(R.id.inputPortfolioName);
        // Plain text with suggestions turned off.
        inputPortfolioName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        currencyName=(TextView)view.findViewById(R.id.currencyName);
        portfolioType=(TextView)view.findViewById(R.id.portfolioType);
        final EditText inputInvestedCapital=(EditText)view.findViewById(R.id.inputInvestedCapital);
        ImageView pickCurrencyImage=(ImageView)view.findViewById(R.id.pickCurrencyImage);
        pickCurrencyImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCurrencyDialog();
            }
        });
        ImageView pickPortfolioTypeImage=(ImageView)view.findViewById(R.id.pickPortfolioTypeImage);
        pickPortfolioTypeImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPortfolioTypeDialog();
            }
        });

        TextView createNewPortfolioButton=(TextView)view.findViewById(R.id.createNewPortfolioButton);
        createNewPortfolioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only emptiness is checked: whitespace-only input passes, the capital is not
                // parsed as a number here, and the currency text is not checked at all.
                if((!inputPortfolioName.getText().toString().isEmpty()) && (!inputInvestedCapital.getText().toString().isEmpty()))
                {
                    // Name, capital and currency are passed as typed; the executor encodes the name.
                    CreatePortfolioExecutor executor = new CreatePortfolioExecutor(getActivity());
                    // This fragment is the consumer, so the executor's result comes back through
                    // portfolioCreateResult.
                    executor.createPortfolio(AddNewPortfolioFragment.this,inputPortfolioName.getText().toString(),inputInvestedCapital.getText().toString(),currencyName.getText().toString(),groupAllPosition ? getString(R.string.yes):getString(R.string.no));
                }
                else
                    Toast.makeText(getActivity(), R.string.portfolio_can_not, Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }


    /**
     * Each tap on a currency copies its label into currencyName at once; OK only closes the
     * dialog, and setCancelable(false) means that button is the only way out.
     */
    private void openCurrencyDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater inflater=getActivity().getLayoutInflater();
        final View dialogView=inflater.inflate(R.layout.pick_currency_dialog,null);
        builder.setView(dialogView);
        final AlertDialog alertDialog=builder.create();

        TextView okButton=(TextView)dialogView.findViewById(R.id.ok);
        RadioButton radioEur=(RadioButton)dialogView.findViewById(R.id.radioEur);
        RadioButton radioUsd=(RadioButton)dialogView.findViewById(R.id.radioUsd);
        RadioButton radioChf=(RadioButton)dialogView.findViewById(R.id.radioChf);
        RadioButton radioJpy=(RadioButton)dialogView.findViewById(R.id.radioJpy);
        RadioButton radioGbp=(RadioButton)dialogView.findViewById(R.id.radioGbp);
        RadioButton radioCad=(RadioButton)dialogView.findViewById(R.id.radioCad);

        // Preselects the button matching the current text; if the text matches none of the six
        // codes, no button starts checked.
        switch(currencyName.getText().toString())
        {
            case EUR:
                radioEur.setChecked(true);
                break;
            case USD:
                radioUsd.setChecked(true);
                break;
            case CHF:
                radioChf.setChecked(true);
                break;
            case JPY:
                radioJpy.setChecked(true);
                break;
            case GBP:
                radioGbp.setChecked(true);
                break;
            case CAD:
                radioCad.setChecked(true);
                break;
        }
        RadioGroup radioGroupCurrency=(RadioGroup)dialogView.findViewById(R.id.radioGroupCurrency);
        // Attached after the preselection above, so checking the current currency does not fire
        // this listener.
        radioGroupCurrency.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton radioButton=(RadioButton)group.findViewById(checkedId);
                // Copies the label only from the button that just became checked.
                if(radioButton.isChecked())
                {
                    currencyName.setText(radioButton.getText());
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    /**
     * Same pattern as the currency dialog, but the choice also sets groupAllPosition, both when
     * the dialog opens and on each selection.
     */
    private void openPortfolioTypeDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater inflater=getActivity().getLayoutInflater();
        final View dialogView=inflater.inflate(R.layout.pick_portfolio_type,null);
        builder.setView(dialogView);
        final android.app.AlertDialog alertDialog=builder.create();

        TextView okButton=(TextView)dialogView.findViewById(R.id.ok);
        final RadioButton radioSeparateAll=(RadioButton)dialogView.findViewById(R.id.radioSeparateAll);
        final RadioButton radioGroupAll=(RadioButton)dialogView.findViewById(R.id.radioGroupAll);

        // Resyncs the flag with the displayed type before showing; text matching neither label
        // leaves the flag and both buttons unchanged.
        switch(portfolioType.getText().toString())
        {
            case SEPARATE_ALL_POSITIONS:
                groupAllPosition=false;
                radioSeparateAll.setChecked(true);
                break;
            case GROUP_ALL_POSITIONS:
                radioGroupAll.setChecked(true);
                groupAllPosition=true;
                break;
        }
        RadioGroup radioGroupCurrency=(RadioGroup)dialogView.findViewById(R.id.radioGroupPortfolioType);
        radioGroupCurrency.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton radioButton=(RadioButton)group.findViewById(checkedId);
                if(radioButton.isChecked())
                {
                    // The flag is derived from the label just copied, so a label that equals
                    // neither constant updates the text but keeps the previous flag.
                    portfolioType.setText(radioButton.getText());
                    switch(portfolioType.getText().toString())
                    {
                        case SEPARATE_ALL_POSITIONS:
                            groupAllPosition=false;
                            radioSeparateAll.setChecked(true);
                            break;
                        case GROUP_ALL_POSITIONS:
                            radioGroupAll.setChecked(true);
                            groupAllPosition=true;
                            break;
                    }
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Only "0", compared ignoring case, leads anywhere; any other result is dropped with no
     * message.
     */
    @Override
    public void portfolioCreateResult(String Result, PortfolioPage result)
    {
        if(Result.equalsIgnoreCase("0"))
        {
            // The summary is loaded before navigating, with this fragment as its consumer.
            PortfolioSummaryFetcher summary = new PortfolioSummaryFetcher(getActivity());
            summary.getPortfolioSummary(this);
        }
    }

    @Override
    public void portfolioSummaryResult(String Result)
    {
        // Navigation happens only after a "0" summary result; otherwise the form stays on screen.
        if(Result.equalsIgnoreCase("0"))
            listActivity.replaceFragment(PortfolioFragment.newInstance(),false);
    }
}
