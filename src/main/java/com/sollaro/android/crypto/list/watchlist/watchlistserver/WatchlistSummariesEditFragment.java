/*
 * A screen for renaming and deleting the user's watchlists. Its rows are the shared
 * DataConfiguration watchlistSummaries list, read once in onCreate and read again after each
 * successful summary fetch. A delete removes the row from that list and redraws at once, sends the
 * delete to the server, and refetches the summaries whatever the server answers. A rename opens a
 * dialog that sends the new name, and on a "0" result fetches the summaries again so the list
 * shows the server's names.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.ChangeWatchlistName;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.DeleteWatchlistExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class WatchlistSummariesEditFragment extends TTFragment implements
        SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnItemDeleteListener,
        ChangeWatchlistName.IChangeWatchlistNameConsumer,
        WatchlistSummaryFetcher.IWatchlistSummaryConsumer,
        DeleteWatchlistExecutor.IDeleteWatchlistConsumer {
    /**
     * Points at the shared summaries list. Removing an entry here removes it for every other user
     * of DataConfiguration.
     */
    private ArrayList<WatchlistSummary> watchlistSummaries;
    private SlideAndDragListView listView;
    private Menu listRowMenu;
    /**
     * Set to the row whose pencil icon was tapped, just before the rename dialog opens.
     */
    private int selectedPosition;
    private WatchlistSummary draggedWatchlist;
    private AlertDialog alertDialogEditName;
    private Snackbar snackbar;
    private int COUNTER_OF_DELETED_ITEM = 0;
    private ArrayList<WatchlistSummary> watchlistForBackup = new ArrayList<>();

    /**
     * Creates the fragment with no arguments; all its data comes from DataConfiguration in
     * onCreate.
     */
    public static WatchlistSummariesEditFragment newInstance() {
        return new WatchlistSummariesEditFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the activity's options menu.
        setHasOptionsMenu(true);
        toolbarCustomization();
        watchlistSummaries = DataConfiguration.getInstance().watchlistSummaries;
        watchlistForBackup.addAll(watchlistSummaries);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.watchlist_summaries_edit_fragment, container, false);
        initMenu();
        initUiAndListener(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ListActivity) getActivity()).setTitle(getString(R.string.edit_watchlists));
        listActivity.hideBottomNavigation(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Shows the bottom navigation again; onResume hid it.
        listActivity.hideBottomNavigation(false);
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return watchlistSummaries.size();
        }

        @Override
        public Object getItem(int i) {
            return watchlistSummaries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A null entry gets id -1, and getView leaves its name text unset.
            if (watchlistSummaries.get(i) != null) {
                return watchlistSummaries.get(i).hashCode();
            }
            return -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.watchlist_edit_row_item, null);
                //init views
                viewHolder.movesRowImage = (ImageView) convertView.findViewById(R.id.movesRowImage);
                viewHolder.watchlistName = convertView.findViewById(R.id.watchlistName);
                viewHolder.wiperImage = (ImageView) convertView.findViewById(R.id.wiperImage);
                viewHolder.editWatchlistNameImage = (ImageView) convertView.findViewById(R.id.editWatchlistNameImage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rebound on every call so a recycled row edits its current item
            viewHolder.editWatchlistNameImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    openEditNameDialog(watchlistSummaries.get(position));
                }
            });
            WatchlistSummary watchlistSummary = watchlistSummaries.get(position);
            if (watchlistSummary != null) {
                viewHolder.watchlistName.setText(watchlistSummary.getName());
            }

            // Move icons use the same rules as the symbol editor: down on the first row, up on the
            // last, up-down in between, and none when there is only one row.
            if (position == 0) {
                viewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_down);
            }

            if (position == 0 && watchlistSummaries.size() == 1) {
                viewHolder.movesRowImage.setImageBitmap(null);
            }

            if ((position != 0) && (position != watchlistSummaries.size() - 1)) {
                viewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_up_down);
            }

            if (position == watchlistSummaries.size() - 1 && watchlistSummaries.size() > 1) {
                viewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_up);
            }

            // A tap on the wiper icon deletes at once through onItemDeleteAnimationFinished,
            // without the list view's slide-to-delete path.
            viewHolder.wiperImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemDeleteAnimationFinished(v, position);
                }
            });

            return convertView;
        }

        class ViewHolder {
            private ImageView movesRowImage;
            private TextView watchlistName;
            private ImageView wiperImage;
            private ImageView editWatchlistNameImage;
        }
    };

    public void initMenu() {
        listRowMenu = new Menu(false);
    }

    public void initUiAndListener(View mView) {
        listView = mView.findViewById(R.id.lv_edit);
        listView.setMenu(listRowMenu);
        listView.setAdapter(mAdapter);
        listView.setOnItemDeleteListener(this);
    }

    @Override
    public void onDragViewStart(int position) {
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
    }

    @Override
    public void onDragViewDown(int i) {
    }

    /**
     * Builds a dialog from a layout with the current name filled in. Only its own OK and Cancel
     * buttons close it.
     */
    private void openEditNameDialog(final WatchlistSummary watchlistSummary) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.edit_watchlist_name_dialog, null);
        alertDialogBuilder.setView(dialogView);

        final EditText inputWatchlistNameEditText = dialogView.findViewById(R.id.inputWatchlistNameEditText);
        inputWatchlistNameEditText.setText(watchlistSummary.getName());
        // Plain single-line text with keyboard suggestions turned off.
        inputWatchlistNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The cursor goes to the end of the name, so for a name of length 4 the selection is set
        // to 4.
        inputWatchlistNameEditText.setSelection(inputWatchlistNameEditText.getText().length());

        // Kept in a field so the button listeners below can dismiss the dialog after it is shown.
        alertDialogEditName = alertDialogBuilder.create();

        TextView editOkButton = dialogView.findViewById(R.id.ok);
        editOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused: a toast appears and the dialog stays open. A
                // name of just spaces is not empty, so it is sent.
                if (!inputWatchlistNameEditText.getText().toString().isEmpty()) {
                    ChangeWatchlistName changeWatchlistName = new ChangeWatchlistName(getActivity());
                    changeWatchlistName.changeWatchlistName(WatchlistSummariesEditFragment.this, watchlistSummary.getId(), inputWatchlistNameEditText.getText().toString());
                    alertDialogEditName.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.watchlist_name_can_not_be_empty, Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView editCancelButton = dialogView.findViewById(R.id.cancel);
        editCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogEditName.dismiss();
            }
        });

        // Not cancelable, so the back key or a tap outside does not close the dialog.
        alertDialogEditName.setCancelable(false);
        alertDialogEditName.show();
    }

    @Override
    public void watchlistNameChanged(String result) {
        // After a successful rename the summaries are fetched again; watchlistSummaryFetched then
        // redraws the rows.
        if (result.equalsIgnoreCase("0")) {
            WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
            watchlistSummaryFetcher.getWatchlistSummary(WatchlistSummariesEditFragment.this, getClass().getSimpleName());
        }
    }

    @Override
    public void watchlistSummaryFetched(String result) {
        if (result.equalsIgnoreCase("0")) {
            // Reads the shared field again rather than keeping the old reference, so the adapter
            // uses whatever list DataConfiguration holds now.
            watchlistSummaries = DataConfiguration.getInstance().watchlistSummaries;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int i) {
        DeleteWatchlistExecutor deleteWatchlistExecutor = new DeleteWatchlistExecutor(getActivity());
        // The id must be read before remove(i) drops the entry. The row leaves the shared list
        // before the server replies, and the adapter is told straight away.
        deleteWatchlistExecutor.deleteWatchlist(this, watchlistSummaries.get(i).getId());
        watchlistSummaries.remove(i);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void watchlistDeleteResult(String result) {
        // Unlike the other callbacks, this one does not check the result: the summaries are
        // fetched again even when the delete failed. The refetch is how the list gets back in step
        // with the server.
        WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
        watchlistSummaryFetcher.getWatchlistSummary(this, getClass().getSimpleName());
    }
}
