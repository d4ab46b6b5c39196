/*
 * Lists the user's server-side watchlists and leads into each one. With a user token, it shows the
 * summaries held in DataConfiguration and fetches them from the server on creation, after login or
 * after an edit. Without a token, it shows a sign-in box and hides the list, the add button and
 * the menu icons. The first time a token is seen, it offers to save the local watchlist to the
 * server: a name dialog creates a watchlist, each local symbol is added to it, and then the
 * summaries are reloaded. Tapping a row fetches that watchlist's symbols into DataConfiguration
 * and opens the overview fragment for it.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.AddWatchlistSymbolExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.CreateWatchlist;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistInfoFetcher;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.list.watchlist.WatchListSymbolsUtility;
import com.sollaro.android.crypto.login.LoginActivity;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.util.AppConstants;

import java.util.ArrayList;

public class WatchListsFragment extends TTFragment implements WatchlistInfoFetcher.IWatchlistInfoConsumer,
        WatchlistSummaryFetcher.IWatchlistSummaryConsumer, CreateWatchlist.ICreateWatchlistConsumer,
        AddWatchlistSymbolExecutor.IAddSymbolConsumer {

    /**
     * Public static flags that make the next fetchWatchlistSummary call request the summaries from
     * the server; that method resets both once the request is sent.
     */
    public static boolean fetchDataAfterLogin = false;
    public static boolean watchlistEdited = false;

    private View mainLayout;
    private WatchlistSummaryRecyclerViewAdapter watchlistSummaryRecyclerViewAdapter;
    /**
     * Reassigned to DataConfiguration's shared summaries list in onCreate, onAttach,
     * fetchWatchlistSummary and watchlistSummaryFetched. The recycler adapter keeps whichever list
     * this field refers to when the view is created.
     */
    private ArrayList<WatchlistSummary> watchlistSummaries = new ArrayList<>();
    /**
     * The summary last tapped, kept so watchlistInfoFetched knows which watchlist to open once its
     * symbols arrive.
     */
    private WatchlistSummary watchlistSummary;
    private RelativeLayout loggedInBox;
    private RecyclerView recyclerView;
    private ImageView addNewWatchListButton;
    private AlertDialog watchlistEnterNameDialog;
    /**
     * Counts add-symbol requests still waiting for an answer: set to the local symbol count in
     * watchlistCreated and decremented in addSymbolResult.
     */
    private int addedSymbolNumber = 0;
    /**
     * Taken from the menu in onCreateOptionsMenu and null before it, so fetchWatchlistSummary can
     * show or hide them when the token state changes.
     */
    private Drawable addMenuIcon, editMenuIcon;

    public static WatchListsFragment newInstance() {

        return new WatchListsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception while reading the shared list is swallowed and the current list kept.
        try {
            watchlistSummaries = DataConfiguration.getInstance().watchlistSummaries;
        }catch (Exception e){}

        // Passing true forces a server request on creation, provided a token exists and the
        // save-dialog step has already started.
        fetchWatchlistSummary(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reads through the getInstance overload that takes a context, and only while the list is
        // still empty; failures are swallowed.
        if(watchlistSummaries.size() == 0){
            try {
                watchlistSummaries = DataConfiguration.getInstance(context).watchlistSummaries;
            }catch (Exception e){}
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        listActivity.setTitle(getString(R.string.all_watchlists));
        listActivity.getSupportActionBar().show();

        fetchWatchlistSummary(false);
    }

    private void fetchWatchlistSummary(boolean fetchOnlyNewData) {

        watchlistSummaries = DataConfiguration.getInstance().watchlistSummaries;

        if(AppConstants.hasUserToken(getActivity())){

            // Check if the dialog version for save data to server has already started.
            if(!WatchListSymbolsUtility.areDialogVersionAlreadyStarted(getActivity())){
                // Opens the save-to-server dialog only on this branch, which runs while
                // areDialogVersionAlreadyStarted returns false.
                WatchListSymbolsUtility.startWatchlistVersionCodeDialog(getActivity(), true);
                openWatchlistSaveToServerDialog();
            }
            else {

                // onCreate passes true. onResume passes false, so a returning screen asks the
                // server again only when one of the static flags is set.
                if(fetchOnlyNewData || fetchDataAfterLogin || watchlistEdited) {

                    // Get all the watchlists from the server
                    WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
                    watchlistSummaryFetcher.getWatchlistSummary(this, getClass().getSimpleName());

                    fetchDataAfterLogin = false;
                    watchlistEdited = false;
                }

                // The views are null before onCreateView, so each visibility change is guarded.
                if(loggedInBox != null)
                    loggedInBox.setVisibility(View.GONE);

                if(recyclerView != null)
                    recyclerView.setVisibility(View.VISIBLE);
            }

            // The icons exist only after the menu is created; onCreateOptionsMenu applies the same
            // alpha rule itself.
            if(addMenuIcon != null && editMenuIcon != null){
                addMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
                editMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
            }
        }
        else {

            // Alpha 0 only hides the icons. The items stay in the menu, and onOptionsItemSelected
            // ignores them without a user token.
            if(addMenuIcon != null && editMenuIcon != null){
                addMenuIcon.setAlpha(0);
                editMenuIcon.setAlpha(0);
            }

            if(loggedInBox != null)
                loggedInBox.setVisibility(View.VISIBLE);

            if(recyclerView != null)
                recyclerView.setVisibility(View.GONE);

            // The add button becomes visible only through showPlusSign, after a fetch leaves no
            // summaries.
            if(addNewWatchListButton != null)
                addNewWatchListButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainLayout = inflater.inflate(R.layout.watchlist_summary, container, false);

        loggedInBox = mainLayout.findViewById(R.id.loggedInBox);

        recyclerView = mainLayout.findViewById(R.id.watchlistSummaryRecyclerView);
        addNewWatchListButton = mainLayout.findViewById(R.id.addNewWatchlistButton);

        // The adapter gets the list the field refers to at this moment. Later reassignments of the
        // field do not reach it, but changes to that list object do, after notifyDataSetChanged.
        watchlistSummaryRecyclerViewAdapter = new WatchlistSummaryRecyclerViewAdapter(getActivity(), watchlistSummaries);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(watchlistSummaryRecyclerViewAdapter);

        recyclerView.addOnItemTouchListener(new WatchListsFragment.RecyclerItemClickListener(getActivity(), recyclerView
                , new WatchListsFragment.RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // The row position indexes DataConfiguration's summaries list directly. The chosen
                // summary is stored so watchlistInfoFetched can open it.
                watchlistSummary = DataConfiguration.getInstance().watchlistSummaries.get(position);

                WatchlistInfoFetcher watchlistInfoFetcher = new WatchlistInfoFetcher(getActivity());
                watchlistInfoFetcher.getWachlistInfo(WatchListsFragment.this, DataConfiguration.getInstance().watchlistSummaries.get(position).getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        TextView signInButton = mainLayout.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

        RelativeLayout SignUpButton = mainLayout.findViewById(R.id.signup_button);
        SignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Opens the same LoginActivity as sign-in, with an extra whose key and value are
                // both "CREATE_ACCOUNT__FRAGMENT".
                intent.putExtra("CREATE_ACCOUNT__FRAGMENT", "CREATE_ACCOUNT__FRAGMENT");
                startActivity(intent);
            }
        });

        return mainLayout;
    }

    @Override
    public void watchlistInfoFetched(String result, ArrayList<Symbol> list) {

        // Replaces the shared symbol list even when the result is empty, then opens the overview
        // for the summary stored on tap.
        DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.clear();
        DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.addAll(list);

        listActivity.replaceWatchlistOverviewFragment(watchlistSummary);
    }

    public void userLogout(boolean userLogout){

        // Acts only when the view exists, since loggedInBox is set in onCreateView. It empties the
        // shared summaries and notifies the adapter so the list clears.
        if(userLogout){
            if(loggedInBox != null) {

                DataConfiguration.getInstance().watchlistSummaries.clear();
                loggedInBox.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                addNewWatchListButton.setVisibility(View.GONE);
                watchlistSummaryRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
    }

    private void openWatchlistSaveToServerDialog(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View saveWatchlistToServerDialog = getActivity().getLayoutInflater().inflate(R.layout.save_current_watchlist_to_server_dialog, null);
        alertDialogBuilder.setView(saveWatchlistToServerDialog);

        // Yes leads to the name dialog that creates a server watchlist; No fetches the existing
        // server watchlists. Each button dismisses the dialog itself.
        AlertDialog alertDialog = alertDialogBuilder.create();

        TextView dialogYesButton = saveWatchlistToServerDialog.findViewById(R.id.yes);
        dialogYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openEnterWatchlistNameDialog();
                alertDialog.dismiss();
            }
        });

        TextView dialogNoButton = saveWatchlistToServerDialog.findViewById(R.id.no);
        dialogNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();

                // Get all the watchlists from the server
                WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
                watchlistSummaryFetcher.getWatchlistSummary(WatchListsFragment.this, this.getClass().getSimpleName());

                loggedInBox.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

            }
        });


        // Not cancelable, so the dialog closes only through Yes or No.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void openEnterWatchlistNameDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View enterWatchlistNameDialog = getActivity().getLayoutInflater().inflate(R.layout.enter_watchlist_name_dilaog, null);

        alertDialogBuilder.setView(enterWatchlistNameDialog);
        // Stored in a field because allSymbolAddedToServerWatchlist dismisses it again after the
        // server answers.
        watchlistEnterNameDialog = alertDialogBuilder.create();

        EditText inputWatchlistNameEditText = enterWatchlistNameDialog.findViewById(R.id.inputWatchlistName);
        // Plain text with suggestions turned off.
        inputWatchlistNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        TextView createNewWatchlistButton = enterWatchlistNameDialog.findViewById(R.id.createNewWatchlistButton);

        createNewWatchlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty name shows a toast and keeps the dialog open. Any other text, including
                // only spaces, sends the create request.
                if(!inputWatchlistNameEditText.getText().toString().isEmpty()){

                    CreateWatchlist createWatchlist = new CreateWatchlist(getActivity());
                    createWatchlist.createWatchlist(WatchListsFragment.this,
                            inputWatchlistNameEditText.getText().toString());

                    watchlistEnterNameDialog.dismiss();

                }
                else {

                    Toast.makeText(getActivity(), R.string.watchlist_name_not_be_empty, Toast.LENGTH_LONG)
                            .show();
                }

            }
        });

        watchlistEnterNameDialog.setCancelable(false);
        watchlistEnterNameDialog.show();
    }

    @Override
    public void watchlistCreated(String resultCode, String watchlistID) {

        // Result code "0" means success; any other code only reloads the summaries.
        if(resultCode.equalsIgnoreCase("0")) {

            // The local watchlist's symbols are the ones copied into the newly created server
            // watchlist.
            ArrayList<Symbol> watchlistSymbolArray = WatchListSymbolsUtility.getCurrentWatchlistSymbolsArray(getActivity());
            // An empty local list sends no add requests, so the reload follows at once.
            addedSymbolNumber = watchlistSymbolArray.size();
            if(addedSymbolNumber == 0)
                allSymbolAddedToServerWatchlist();
            for (int i = 0; i < watchlistSymbolArray.size(); i++) {

                Symbol symbol = watchlistSymbolArray.get(i);

                AddWatchlistSymbolExecutor addWatchlistSymbolExecutor = new AddWatchlistSymbolExecutor(getActivity());
                // One request per symbol. Only the last is flagged, so with 3 symbols the flags
                // are false, false, true. The reload follows the last one's answer and again once
                // every request has answered.
                addWatchlistSymbolExecutor.addSymbolInWatchlist(
                        this,
                        watchlistID,
                        symbol.id,
                        i == watchlistSymbolArray.size() - 1);

            }
        }
        else {
            allSymbolAddedToServerWatchlist();
        }
    }

    @Override
    public void addSymbolResult(String resultCode, boolean addedAll) {

        // With 3 requests answered in order, the counter goes 2, 1, 0, and the last answer also
        // carries addedAll true, so only one reload runs. If the flagged request answers first,
        // the reload runs at 2 and again at 0.
        addedSymbolNumber--;
        if(addedSymbolNumber == 0 || addedAll){

            allSymbolAddedToServerWatchlist();
        }
    }

    private void allSymbolAddedToServerWatchlist(){

        // Reached only after a create request sent from the name dialog, so the field is set. Its
        // click handler has already dismissed it, and a second dismiss has no further effect.
        watchlistEnterNameDialog.dismiss();

        // Get all the watchlists from the server
        WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
        watchlistSummaryFetcher.getWatchlistSummary(WatchListsFragment.this, this.getClass().getSimpleName());

        // Switches from the sign-in box to the list before the summaries arrive.
        loggedInBox.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }

    private void showPlusSign(){

        // bringToFront draws the button above the list views that share its parent.
        addNewWatchListButton.setVisibility(View.VISIBLE);
        addNewWatchListButton.bringToFront();
        // Opens the same add-watchlist fragment as the add menu item.
        addNewWatchListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listActivity.replaceAddNewWatchlistFragment();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.watchlist_fragment_menu, menu);

        // Menu items 0 and 1 are taken as the add and edit icons; fetchWatchlistSummary changes
        // their alpha later.
        addMenuIcon = menu.getItem(0).getIcon();
        editMenuIcon  = menu.getItem(1).getIcon();

        if(AppConstants.hasUserToken(getActivity())){

            addMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
            editMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
        }
        else {

            // Alpha 0 hides the icons without removing the items.
            addMenuIcon.setAlpha(0);
            editMenuIcon.setAlpha(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without a token every item is swallowed: returning true marks it handled and nothing
        // else runs.
        if(!AppConstants.hasUserToken(getActivity()))
            return true;

        switch (item.getItemId()) {

            case R.id.action_watchlist_edit:

                listActivity.replaceFragment(WatchlistSummariesEditFragment.newInstance(), false);

                break;

            case R.id.add_new_watchlist:

                listActivity.replaceAddNewWatchlistFragment();
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void watchlistSummaryFetched(String resultCode) {

        try {
            // On "0" the field is pointed at the shared list and the adapter notified. On other
            // codes the empty check still runs on the list the field already holds.
            if(resultCode.equalsIgnoreCase("0")){

                watchlistSummaries = DataConfiguration.getInstance().watchlistSummaries;
                watchlistSummaryRecyclerViewAdapter.notifyDataSetChanged();
            }

            // An empty list shows the add button so the user can create a first watchlist.
            if(watchlistSummaries.size() == 0){
                showPlusSign();
            }

        }catch (Exception e){}
    }

    /**
     * Turns raw touches on the RecyclerView into item taps and long presses, using a
     * GestureDetector. Returning false from onInterceptTouchEvent leaves scrolling and child
     * touches to the RecyclerView.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener{

        private GestureDetector mGestureDetector;
        private OnItemClickListener mListener;

        public interface OnItemClickListener{

            void onItemClick(View view, int position);
            void onItemLongClick(View view, int position);
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener){

            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

                // Returning true makes the detector's onTouchEvent return true for the up event of
                // a tap. That is the condition onInterceptTouchEvent waits for before reporting a
                // click.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                    // Long presses are reported from the detector's own callback, using the row
                    // found under the press point.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(childView != null && mListener != null){

                        mListener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector, but this check passes only on the event that
            // completes a tap. Rows whose adapter position is NO_POSITION are skipped.
            if(childView != null && mListener != null && mGestureDetector.onTouchEvent(e)){
                int position = view.getChildAdapterPosition(childView);
                if(position != RecyclerView.NO_POSITION)
                    mListener.onItemClick(childView, position);
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
