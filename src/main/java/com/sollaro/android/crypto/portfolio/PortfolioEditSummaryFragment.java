/*
 * Lets a signed-in user reorder, rename and delete portfolios in a slide-and-drag list. The list
 * it edits is the portfolio summary list held by the DataConfiguration singleton, so drag moves
 * and deletions change that shared list in place. Drag callbacks move entries and then save each
 * portfolio's index, while the row buttons open rename or delete dialogs that hand the work to
 * executor classes. Those executors report back through the consumer callbacks, where a result of
 * "0" counts as success and leads to a fresh summary fetch before the adapter redraws.
 */
package com.sollaro.android.crypto.portfolio;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioDeleteExecutor;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioSummaryFetcher;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.RenamePortfolioExecutor;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPageSummary;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class PortfolioEditSummaryFragment extends TTFragment implements
        SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnItemDeleteListener,
        PortfolioDeleteExecutor.IPortfolioDeleteConsumer,
        RenamePortfolioExecutor.IPortfolioRenameConsumer,
        PortfolioSummaryFetcher.IPortfolioSummaryConsumer
{
    private SlideAndDragListView listView;
    /**
     * Raised by one for each successful delete in portfolioDeleteResult.
     */
    private int COUNTER_OF_DELETED_ITEM = 0;
    /**
     * Same object as DataConfiguration's portfolioSummaryList, so changes made here are seen by
     * anything else reading that list.
     */
    private ArrayList<PortfolioPageSummary> portfolioPages;
    /**
     * Set when a drag starts and written back into the drop slot in onDragViewDown.
     */
    private PortfolioPageSummary draggedPortfolio;
    /**
     * Row chosen for deletion; the delete dialog sends this object's id.
     */
    private PortfolioPageSummary selectedPortfolioPage;
    private AlertDialog alertDialogEditName, alertDialogDeletePortfolio;
    /**
     * selectedPosition is recorded when a rename opens; deletedPosition is the index removed from
     * portfolioPages after a successful delete.
     */
    private int selectedPosition, deletedPosition;

    public static PortfolioEditSummaryFragment newInstance() {
        PortfolioEditSummaryFragment fragment = new PortfolioEditSummaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        toolbarCustomization();
        // Takes the shared list by reference, so the adapter and the drag callbacks work on
        // DataConfiguration's own list.
        portfolioPages = DataConfiguration.getInstance().portfolioSummaryList;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ListActivity)getActivity()).setTitle(getString(R.string.edit_portfolios));
        // Bottom navigation stays hidden while this screen is in front and is shown again in
        // onPause.
        listActivity.hideBottomNavigation(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.portfolios_edit_summaries_fragment, container, false);
        // initMenu must run first, because initUiAndListener hands listRowMenu to the list and the
        // field would still be null otherwise.
        initMenu();
        initUiAndListener(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        listActivity.hideBottomNavigation(false);
    }

    private Menu listRowMenu;
    public void initMenu(){
        listRowMenu = new Menu(false);
    }

    public void initUiAndListener(View view){
        listView = view.findViewById(R.id.lv_edit);
        listView.setMenu(listRowMenu);
        listView.setAdapter(mAdapter);
        listView.setOnDragDropListener(this);
        listView.setOnItemDeleteListener(this);
    }

    /**
     * Builds a non-cancelable dialog with the current name filled in; it stays open until Cancel
     * or a successful rename, since portfolioChangeNameResult dismisses it only on success.
     */
    private void openEditNameDialog(PortfolioPageSummary portfolioPage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_portfolio_name_dialog, null);
        builder.setView(dialogView);



        final EditText portfolioNameEditText = dialogView.findViewById(R.id.inputPortfoliotName);
        portfolioNameEditText.setText(portfolioPage.getName());
        portfolioNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Places the cursor after the last character so typing continues the current name.
        portfolioNameEditText.setSelection(portfolioNameEditText.getText().length());

        // Kept in a field so the Cancel handler and portfolioChangeNameResult can dismiss it
        // later.
        alertDialogEditName = builder.create();

        TextView ok = dialogView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a toast and leaves the dialog open; otherwise the
                // rename request is sent and the dialog waits for the callback.
                if(!portfolioNameEditText.getText().toString().isEmpty()){
                    RenamePortfolioExecutor renamePortfolioExecutor = new RenamePortfolioExecutor(getActivity());
                    renamePortfolioExecutor.renamePortfolio(PortfolioEditSummaryFragment.this, portfolioPage, portfolioNameEditText.getText().toString());
                } else {
                    Toast.makeText(getActivity(), R.string.portfolio_name_can_not_be_empty, Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogEditName.dismiss();
            }
        });

        // With cancelable off, the back key and taps outside do not close the dialog.
        alertDialogEditName.setCancelable(false);
        alertDialogEditName.show();
    }

    /**
     * The parameter only supplies the quoted name shown in the dialog; the id sent for deletion is
     * read from selectedPortfolioPage, which onItemDeleteAnimationFinished sets to the same object
     * just before calling this.
     */
    private void openDeletePortfolioDialog(PortfolioPageSummary selectedPortfolioPageSummary) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.portfolio_delete_row_dialog, null);
        builder.setView(dialogView);

        TextView portfolioName = dialogView.findViewById(R.id.portfolioName);
        portfolioName.setText("\"" + selectedPortfolioPageSummary.getName() + "\"");

        alertDialogDeletePortfolio = builder.create();

        TextView ok = dialogView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is not dismissed here; portfolioDeleteResult closes it only when the
                // result is "0", so any other result leaves it open.
                PortfolioDeleteExecutor portfolioDeleteExecutor = new PortfolioDeleteExecutor(getActivity());
                portfolioDeleteExecutor.deletePortfolio(PortfolioEditSummaryFragment.this, selectedPortfolioPage.getId());
            }
        });

        TextView cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogDeletePortfolio.dismiss();
            }
        });

        alertDialogDeletePortfolio.setCancelable(false);
        alertDialogDeletePortfolio.show();
    }

    @Override
    public void onDragViewStart(int position) {
        // Remembers the row being dragged so onDragViewDown can write it back.
        draggedPortfolio = portfolioPages.get(position);
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        // Moves one entry per step: for [A,B,C] with fromPosition 0 and toPosition 2, remove gives
        // [B,C] and add at index 2 gives [B,C,A].
        PortfolioPageSummary swappingPortfolioPageSummary = portfolioPages.remove(fromPosition);
        portfolioPages.add(toPosition, swappingPortfolioPageSummary);
    }

    @Override
    public void onDragViewDown(int position) {
        try {
            // Index 0 and indexes past the end are skipped, so no write happens for them; any
            // exception is printed and the order is still saved below.
            if (position > 0 && position < portfolioPages.size()) {
                portfolioPages.set(position, draggedPortfolio);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Persist the new order of all portfolios
        for(int i=0; i < portfolioPages.size(); i++ ){
            // Saves each portfolio id with its current index, so [B,C,A] stores B at 0, C at 1 and
            // A at 2.
            PortfolioSymbolUtility.savePortfolioPosition(getActivity(), portfolioPages.get(i).getId(), i);
        }
    }

    /**
     * Adapter over portfolioPages; each row shows the name, an arrow hint, an edit button and a
     * delete button.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return portfolioPages.size();
        }

        @Override
        public Object getItem(int i) {
            return portfolioPages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids come from each summary's hashCode rather than from its index.
            return portfolioPages.get(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            // Recycled rows reuse the ViewHolder kept in the view's tag, so findViewById runs only
            // when a new row is inflated.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                LayoutInflater mInflater = LayoutInflater.from(getActivity());
                convertView = mInflater.inflate(R.layout.portfolio_edit_row_item, null);

                mViewHolder.movesRowImage = convertView.findViewById(R.id.movesRowImage);
                mViewHolder.portfolioName = convertView.findViewById(R.id.portfolioName);

                mViewHolder.editPortfolioNameImage  = convertView.findViewById(R.id.editPortfolioNameImage);

                mViewHolder.wiperImage = convertView.findViewById(R.id.wiperImage);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final PortfolioPageSummary portfolioPage = portfolioPages.get(position);

            mViewHolder.portfolioName.setText(portfolioPage.getName());
            // Listeners are set again on every bind because a recycled row must point at its new
            // position and portfolio.
            mViewHolder.editPortfolioNameImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;

                    openEditNameDialog(portfolioPage);
                }
            });

            // The arrow icon depends on the row's place: with three rows, row 0 gets down, row 1
            // up and down, row 2 up. Every case sets or clears the icon, so a recycled row never
            // keeps a stale one.
            if(position == 0){
                mViewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_down);
            }
            // A single row is both first and last, so the down icon set just above is cleared and
            // no arrow shows.
            if(position == 0 && portfolioPages.size() == 1) {
                mViewHolder.movesRowImage.setImageBitmap(null);
            }
            if(position != 0 && position != portfolioPages.size() -1 ) {
                mViewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_up_down);
            }
            if(position == portfolioPages.size()-1 && portfolioPages.size() > 1){
                mViewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_up);
            }
            mViewHolder.wiperImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the delete icon goes down the same path as the list's delete
                    // callback, with this row's position.
                    onItemDeleteAnimationFinished(view, position);
                }
            });

            return convertView;
        }

        class ViewHolder {
            private ImageView movesRowImage, wiperImage, editPortfolioNameImage;
            private TextView portfolioName;
        }
    };

    /**
     * Records which row is being deleted and opens the confirmation dialog; nothing is removed
     * until portfolioDeleteResult succeeds.
     */
    @Override
    public void onItemDeleteAnimationFinished(View view, int i) {
        selectedPortfolioPage = portfolioPages.get(i);
        deletedPosition = i;
        openDeletePortfolioDialog(selectedPortfolioPage);
    }

    @Override
    public void portfolioDeleteResult(String result) {
        // Only "0" counts as success; any other result does nothing here.
        if(result.equalsIgnoreCase("0")){
            alertDialogDeletePortfolio.dismiss();
            COUNTER_OF_DELETED_ITEM++;
            // Removes by the stored index from the shared list and redraws before fetching the
            // summary again.
            portfolioPages.remove(deletedPosition);
            mAdapter.notifyDataSetChanged();

            Toast.makeText(getActivity(), "Portfolio " +selectedPortfolioPage.getName() + getString(R.string.portfolio_successfully_deleted), Toast.LENGTH_LONG).show();
            PortfolioSummaryFetcher portfolioSummaryFetcher = new PortfolioSummaryFetcher(getActivity());
            portfolioSummaryFetcher.getPortfolioSummary(this);
        }
    }

    @Override
    public void portfolioSummaryResult(String result) {
        if(result.equalsIgnoreCase("0")){
            // Redraws from the shared list after a successful fetch; any other result keeps the
            // rows as they are.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void portfolioChangeNameResult(String result) {
        // On success the dialog closes and the summary is fetched again, so the new name appears
        // once portfolioSummaryResult redraws.
        if(result.equalsIgnoreCase("0")){
            alertDialogEditName.dismiss();
            PortfolioSummaryFetcher portfolioSummaryFetcher = new PortfolioSummaryFetcher(getActivity());
            portfolioSummaryFetcher.getPortfolioSummary(this);
        }
    }
}
