/*
 * Runs the search screen. It hides the activity's menu layout, fills the text box from the
 * "search_text" argument, and lists stored recent queries; tapping one copies it into the box. A
 * query is submitted either by the search icon once its click animation ends or by the keyboard's
 * enter, done or search action. Both paths trim the text, move a non-empty query to the end of the
 * recent list in memory and in the database, pass it to the OnSearchListener and then tear the
 * screen down through closeSearchView. While open, the fragment is the activity's back-press
 * handler, and it clears that role when it closes.
 */
package app.belvira.leather.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.RecentSearchAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.ProgressHelper;

import java.util.ArrayList;

/**
 * Implements OrderActionListener so that MenuActivity, once setBackPressHandler(this) has run,
 * forwards back presses to onBackPressed, which closes the screen the same way a finished search
 * does.
 */
public class SearchFragment extends Fragment implements OrderActionListener {
    private EditText searchEditText;
    private ImageView closeButton, searchButton;
    private TextView clearAllButton;
    private RecyclerView recentSearchList;
    private CoordinatorLayout recentSearchLayout;
    private RelativeLayout menuLayout;

    private String searchText;
    /**
     * In-memory copy of the stored history. Submissions add to its end, and its size decides
     * whether the recent layout is shown while the text box is blank.
     */
    private ArrayList<String> recentSearches;

    private RecentSearchAdapter recentSearchAdapter;
    private ProgressHelper keyboardHelper;
    private FragmentNavigator navigationHelper;
    private DatabaseManager database;
    /**
     * Receives every submitted query, including an empty one. It is called without a null check,
     * so it must be set, through setSearchListener or directly, before the user can submit.
     */
    public OnSearchListener searchListener;

    /**
     * Shared exit path for submit and back press: it restores the menu layout hidden in
     * onCreateView, pairs keyboardHelper.detach with the attach made in onCreateView, removes this
     * fragment and drops it as the activity's back-press handler.
     */
    private void closeSearchView() {
        if (menuLayout.getVisibility() == View.GONE) {
            menuLayout.setVisibility(View.VISIBLE);
        }

        keyboardHelper.detach(getActivity());
        navigationHelper.removeFragment(this);
        unregisterMenuListener();
    }

    /**
     * Needs the adapter that setupRecentList creates. It first trims the table, then reads the
     * remaining rows from last to first, passes the list to the adapter and shows the recent
     * layout only if the list is non-empty. Any exception is swallowed with no feedback.
     */
    private void loadRecentSearches() {
        database.open();

        try {
            Cursor tempCursor = database.getRecentSearches();
            String tempSearch;

            // Keep the history short: drop the oldest entry
            if (tempCursor.getCount() > 10) {
                tempCursor.moveToFirst();
                tempSearch = tempCursor.getString(1);
                database.deleteRecentSearch(tempSearch);
            }
            tempCursor.close();

            // Queried again after the delete so that the removed row is not read back.
            Cursor cursor = database.getRecentSearches();
            // When the table is empty, recentSearches is not replaced, so the list the field
            // already holds is what reaches the adapter.
            if (cursor.getCount() > 0) {
                cursor.moveToLast();

                recentSearches = new ArrayList<>();
                int index = 0;
                // Walks backwards from the last row. isBeforeFirst turns true once moveToPrevious
                // leaves the first row, which ends the loop. With cursor rows A, B, C the list
                // becomes [C, B, A].
                while (!cursor.isBeforeFirst()) {
                    tempSearch = cursor.getString(1);

                    recentSearches.add(index, tempSearch);
                    index++;
                    cursor.moveToPrevious();
                }
            }

            cursor.close();
            database.close();

            recentSearchAdapter.addSearches(recentSearches);
            if (recentSearches.size() > 0) {
                recentSearchLayout.setVisibility(View.VISIBLE);
            } else {
                recentSearchLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Creates a fresh empty adapter and binds it to the list; the clear-all handler calls this
     * again to swap in a new adapter. Tapping an entry only fills the text box, which fires the
     * TextWatcher and hides the history; it does not submit the query.
     */
    private void setupRecentList() {
        recentSearchAdapter = new RecentSearchAdapter(getContext(), new ArrayList<>());
        recentSearchAdapter.setOnSearchActionListener(new RecentSearchAdapter.SearchActionListener() {
            @Override
            public void onSearchClick(int position, View view) {
                searchText = recentSearchAdapter.getSearch(position);
                searchEditText.setText(searchText);
            }

            @Override
            public void onSearchLongClick(int position, View view) {
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        recentSearchList.setLayoutManager(layoutManager);
        recentSearchList.setItemAnimator(new DefaultItemAnimator());
        recentSearchList.setAdapter(recentSearchAdapter);
    }

    /**
     * Once this view is gone, a ProductListFragment found in nav_frame is told to reattach its
     * toolbar listener. The cast requires the context to be a FragmentActivity at this point.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (fragment instanceof ProductListFragment) {
            ((ProductListFragment) fragment).updateToolbarListener();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchEditText = rootView.findViewById(R.id.search_et);
        closeButton = rootView.findViewById(R.id.close_iv);
        searchButton = rootView.findViewById(R.id.search_iv);
        clearAllButton = rootView.findViewById(R.id.clear_all_recent_tv);
        recentSearchList = rootView.findViewById(R.id.recent_search_rv);

        recentSearchLayout = rootView.findViewById(R.id.recent_search_cl);

        // The activity's menu layout is hidden while searching; closeSearchView makes it visible
        // again.
        menuLayout = getActivity().findViewById(R.id.relativeLayout_menu);
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }

        navigationHelper = new FragmentNavigator(getContext());
        keyboardHelper = new ProgressHelper(getContext());

        database = new DatabaseManager(getContext());
        recentSearches = new ArrayList<>();

        searchText = "";
        // Paired with the detach call in closeSearchView.
        keyboardHelper.attach(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            searchText = bundle.getString("search_text", "");
        }

        searchEditText.setText(searchText);
        // Puts the cursor after any prefilled text.
        searchEditText.setSelection(searchEditText.getText().length());

        // Setup RecyclerView
        recentSearchList.setHasFixedSize(true);
        // Order matters: loadRecentSearches fills the adapter that setupRecentList creates.
        setupRecentList();
        loadRecentSearches();

        // Sets the initial close-button state by hand, because the prefill setText ran before the
        // TextWatcher below was added.
        if (!searchEditText.getText().toString().trim().equals("")) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every edit, including setText calls from the close button and from
            // recent-entry taps. Non-blank text shows the close button and hides the history.
            // Blank text hides the close button and shows the history only if recentSearches is
            // non-empty.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!searchEditText.getText().toString().trim().equals("")) {
                    closeButton.setVisibility(View.VISIBLE);
                    recentSearchLayout.setVisibility(View.GONE);
                } else {
                    // Show recent search layout
                    closeButton.setVisibility(View.GONE);
                    if (recentSearches.size() > 0) {
                        recentSearchLayout.setVisibility(View.VISIBLE);
                    } else {
                        recentSearchLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the box fires the TextWatcher, which brings the history back.
                searchText = "";
                searchEditText.setText("");
            }
        });

        // Set on click listener to search button
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run click animation
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(v, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean animationFinished) {
                        if (animationFinished) {
                            // The text is read when the animation ends, not at the click, so edits
                            // made during the animation are included. An existing duplicate is
                            // removed first and then inserted again, so a repeated query moves to
                            // the end of the list and the table instead of appearing twice.
                            searchText = searchEditText.getText().toString().trim();
                            if (!searchText.equals("")) {
                                database.open();

                                try {
                                    if (recentSearches.contains(searchText)) {
                                        recentSearches.remove(searchText);
                                        database.deleteRecentSearch(searchText);
                                    }

                                    database.insertRecentSearch(searchText);
                                    recentSearches.add(searchText);
                                } catch (Exception ex) {
                                    // ignored
                                }

                                database.close();
                            }

                            // Called even when the trimmed query is empty, in which case nothing
                            // was stored.
                            searchListener.onSearch(searchText);
                            closeSearchView();
                        }
                    }
                });
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for plain IME actions, so the key code is checked only when an
                // event exists. Enter, done or search submits and returns true to consume the
                // action; anything else returns false and falls through to default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = searchEditText.getText().toString().trim();
                    if (!searchText.equals("")) {
                        database.open();

                        try {
                            // Same storage steps as the search-icon path, so a change to one
                            // should be mirrored in the other to keep the history consistent.
                            if (recentSearches.contains(searchText)) {
                                recentSearches.remove(searchText);
                                database.deleteRecentSearch(searchText);
                            }

                            database.insertRecentSearch(searchText);
                            recentSearches.add(searchText);
                        } catch (Exception ex) {
                            // ignored
                        }

                        database.close();
                    }

                    searchListener.onSearch(searchText);
                    closeSearchView();
                    return true;
                }
                return false;
            }
        });

        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run click animation
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(v, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean animationFinished) {
                        if (animationFinished) {
                            // Wiping the history needs confirmation; only the positive button
                            // touches the database or the list.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle(getContext().getResources().getString(R.string.confirm_delete));
                            dialog.setMessage(getContext().getResources().getString(R.string.delete_sure));
                            dialog.setPositiveButton(getContext().getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Empties the table and the in-memory list, hides the
                                            // layout, then has setupRecentList install a new empty
                                            // adapter. If any step throws, the remaining steps are
                                            // skipped.
                                            try {
                                                database.open();
                                                database.clearRecentSearches();
                                                recentSearches.clear();

                                                recentSearchLayout.setVisibility(View.GONE);
                                                recentSearchAdapter.clearSearches();
                                                setupRecentList();
                                                database.close();
                                            } catch (Exception ex) {
                                                // ignored
                                            }
                                        }
                                    });
                            dialog.create();
                            dialog.setNegativeButton(getContext().getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            dialog.show();
                        }
                    }
                });
            }
        });

        // Must stay paired with unregisterMenuListener in closeSearchView, or back presses keep
        // reaching this fragment after it is done.
        registerMenuListener();
        return rootView;
    }

    /**
     * Sets the same public field that can also be assigned directly.
     */
    public void setSearchListener(OnSearchListener listener) {
        this.searchListener = listener;
    }

    @Override
    public void onBackPressed() {
        closeSearchView();
    }

    /**
     * Both this method and registerMenuListener cast the host to MenuActivity. Passing null here
     * removes this fragment as the back-press handler.
     */
    public void unregisterMenuListener() {
        MenuActivity activity = (MenuActivity) getActivity();
        activity.setBackPressHandler(null);
    }

    public void registerMenuListener() {
        MenuActivity activity = (MenuActivity) getActivity();
        activity.setBackPressHandler(this);
    }

    /**
     * Implemented by whoever opens the search; onSearch receives the trimmed query, which may be
     * empty.
     */
    public interface OnSearchListener {
        void onSearch(String result);
    }
}
