/*
 * Shows a paged, searchable list of invoices that it fetches by POST from a remote endpoint, with
 * pull-to-refresh and loading more on scroll. Every load goes through reloadInvoices, which passes
 * the current store id, seller id, page, page size and search text to fetchInvoices. The reply
 * appends rows to the adapter, plus a trailing extra row while more pages remain. Search, clearing
 * the search and swipe refresh all reset pageNumber to 1 and reachedEnd to false before loading.
 * The fragment registers with MenuActivity for back presses and unregisters before removing
 * itself.
 */
package app.belvira.leather.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.InvoiceAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.model.Delivery;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.ProgressHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onRefresh serves the SwipeRefreshLayout, and onBackPressed serves OrderActionListener once
 * attachMenuListener has registered this fragment with MenuActivity.
 */
public class InvoicesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        OrderActionListener {

    private RecyclerView invoicesList;
    private SwipeRefreshLayout swipeRefresh;
    private InvoiceAdapter invoiceAdapter;

    private UserPrefs userSession;
    private FragmentNavigator fragmentNavigator;

    private ImageView searchIcon, searchCloseIcon;
    private EditText searchInput;
    private String searchText;

    /**
     * Holds only the rows of the latest successful reply, because it is cleared at the start of
     * each one before its rows are handed to the adapter.
     */
    private List<Delivery> invoices;

    /**
     * pageNumber is 1-based and names the page asked for next. totalPages comes from the reply's
     * "page" field. pageSize is sent as "itemcount" on every request.
     */
    private int pageNumber = 1, totalPages, pageSize = 20;
    private String sellerId;

    /**
     * Set true once a reply arrives with pageNumber at or above totalPages, and set false again by
     * every reset to page 1.
     */
    private boolean reachedEnd = false;
    /**
     * Set true when the scroll listener asks for the next page, and back to false only after a
     * successful reply.
     */
    private boolean loadingMore = false;

    private View emptyLayout, connectionBlock;
    private Button tryAgainButton;

    private ProgressHelper progressHelper;

    /**
     * Endpoint used by fetchInvoices for every page and search.
     */
    private String invoicesUrl = "https://api.shop.example/sample/getYourInvoiceList.php";

    /**
     * Reads the fields at call time, so callers set pageNumber and searchText before calling it.
     */
    private void reloadInvoices() {
        fetchInvoices(
                userSession.getStoreId(),
                sellerId,
                String.valueOf(pageNumber),
                String.valueOf(pageSize),
                searchText
        );
    }

    /**
     * Clears the back-press handler before removing the fragment, so MenuActivity stops sending
     * back presses to a fragment that is gone.
     */
    private void goBack() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        fragmentNavigator.removeFragment(this);
    }

    /**
     * Replaces the adapter with a fresh empty one and attaches a new scroll listener in place of
     * the old one each time it runs. The list passed to the adapter is a separate instance from the
     * invoices field. Replies still on their way for the list it replaces are dropped.
     */
    private void setupList() {
        MainApplication.getRequestQueue(getContext()).cancelAll(this);
        // Starts a fresh reply buffer; the rows shown live in the adapter, not here.
        invoices = new ArrayList<>();

        invoiceAdapter = new InvoiceAdapter(getContext(), new ArrayList<>(), "your_invoice");

        // Both row callbacks are empty, so tapping or long-pressing a row does nothing.
        invoiceAdapter.setOnRowClickListener(new InvoiceAdapter.InvoiceClickListener() {
            @Override public void onRowClick(int p, View v) {}
            @Override public void onRowLongClick(int p, View v) {}
        });

        // The same layout manager is handed to EndlessScrollListener, which needs it to tell how
        // far the list has scrolled.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        invoicesList.setLayoutManager(layoutManager);
        invoicesList.setItemAnimator(new DefaultItemAnimator());
        invoicesList.setAdapter(invoiceAdapter);

        // Removes the listener from any earlier setupList call. Without this, each search would
        // stack another listener, and each of them could ask for the next page.
        invoicesList.clearOnScrollListeners();
        invoicesList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override public boolean isLoading() { return reachedEnd; }
            @Override public boolean isLastPage() { return loadingMore; }

            // For example, after page 1 of 3 has loaded, a scroll near the end raises pageNumber
            // to 2 and loads it. That reply sees 2 < 3 and adds a trailing row again.
            @Override
            protected void loadMoreItems() {
                loadingMore = true;
                pageNumber += 1;
                reloadInvoices();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_invoices, container, false);

        tryAgainButton = rootView.findViewById(R.id.try_again_btn);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        invoicesList = rootView.findViewById(R.id.invoices_list_rv);
        emptyLayout = rootView.findViewById(R.id.nothing_layout);
        connectionBlock = rootView.findViewById(R.id.connection_block);
        searchCloseIcon = rootView.findViewById(R.id.search_close_iv);
        searchIcon = rootView.findViewById(R.id.search_iv);
        searchInput = rootView.findViewById(R.id.search_et);

        fragmentNavigator = new FragmentNavigator(getContext());

        ProgressDialog progressDialog = new ProgressDialog(getContext());

        invoices = new ArrayList<>();
        userSession = new UserPrefs(getContext());

        DatabaseManager databaseManager = new DatabaseManager(getContext());

        progressHelper = new ProgressHelper(getContext());

        // Initial paging state; the same values are set again just before the first load below.
        pageNumber = 1;
        reachedEnd = false;

        swipeRefresh.setOnRefreshListener(this);
        invoicesList.setHasFixedSize(true);

        // Copied once from MenuActivity's static shopId when the view is created, so later changes
        // to it do not reach requests from this view.
        sellerId = MenuActivity.shopId;

        // The input has just been emptied, so the check below always hides the close icon at this
        // point.
        searchText = "";
        searchInput.setText("");

        if (!searchInput.getText().toString().trim().equals("")) {
            searchCloseIcon.setVisibility(View.VISIBLE);
        } else {
            searchCloseIcon.setVisibility(View.GONE);
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing only shows or hides the close icon; a search runs only from the search
                // icon or an editor action.
                if (!searchInput.getText().toString().trim().equals("")) {
                    searchCloseIcon.setVisibility(View.VISIBLE);
                } else {
                    searchCloseIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing drops the term, returns to page 1 and rebuilds the list, so the reload
                // fetches the unfiltered list from the first page.
                searchCloseIcon.setVisibility(View.GONE);
                searchText = "";
                searchInput.setText("");

                // ✅ Reset and reload
                progressHelper.detach(getActivity());

                pageNumber = 1;
                reachedEnd = false;
                invoiceAdapter.clearItems();

                setupList();
                // Registers this fragment again as MenuActivity's back-press handler.
                attachMenuListener();
                reloadInvoices();
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or blank term clears searchText and loads page 1 again without it, so the
                // pages that follow match the rows shown.
                String term = searchInput.getText().toString().trim();

                if (term.equals("")) {
                    searchText = "";
                    pageNumber = 1;
                    reachedEnd = false;
                    invoiceAdapter.clearItems();
                    setupList();
                    reloadInvoices();
                } else {

                    // ✅ Reset and reload
                    pageNumber = 1;
                    reachedEnd = false;
                    invoiceAdapter.clearItems();
                    setupList();

                    searchText = term;
                    progressHelper.detach(getActivity());
                    attachMenuListener();
                    reloadInvoices();
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

                // Stays false unless the key or action matched, so other editor actions fall
                // through to the default handling.
                boolean handled = false;

                // Enter key, the IME done action or the IME search action all run the same search
                // as the search icon.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {

                    String term = searchInput.getText().toString().trim();

                    if (term.equals("")) {
                        searchText = "";
                        pageNumber = 1;
                        reachedEnd = false;
                        invoiceAdapter.clearItems();
                        setupList();
                        reloadInvoices();
                    } else {
                        // ✅ Reset and reload
                        pageNumber = 1;
                        reachedEnd = false;
                        invoiceAdapter.clearItems();
                        setupList();

                        searchText = term;
                        progressHelper.detach(getActivity());
                        attachMenuListener();
                        reloadInvoices();
                    }

                    handled = true;
                }

                return handled;
            }
        });

        // default
        pageNumber = 1;
        reachedEnd = false;

        // setupList must run before clearItems, because it is setupList that creates
        // invoiceAdapter; on first creation the adapter field is still null before this call.
        setupList();
        invoiceAdapter.clearItems();

        reloadInvoices();
        // Makes this fragment MenuActivity's back-press handler for as long as it is shown.
        attachMenuListener();

        return rootView;
    }

    /**
     * Hides both the empty view and the connection block before each request, and shows the
     * refresh spinner only for page "1". It posts the given arguments, and the reply handlers
     * update the adapter and paging fields.
     */
    public void fetchInvoices(String customerId, String sellerId, String pageNumber,
                              String itemCount, String searchText) {

        connectionBlock.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        if (pageNumber.equals("1")) {
            swipeRefresh.setRefreshing(true);
        }

        Request<String> stringRequest =
                new StringRequest(Request.Method.POST, invoicesUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Any "success" value other than 1 goes to the same
                                    // connection-block branch as a network failure.
                                    boolean success = jsonObject.getInt("success") == 1;

                                    if (success) {
                                        String m_page = jsonObject.getString("page");
                                        totalPages = Integer.parseInt(m_page);

                                        // The buffer is reused per reply; add(i, item) on the
                                        // emptied list keeps the rows in reply order.
                                        invoices.clear();
                                        JSONArray rows = jsonObject.getJSONArray("reserves");
                                        for (int i = 0; i < rows.length(); i++) {
                                            JSONObject row = rows.getJSONObject(i);

                                            String m_row_id      = row.getString("m_row_id");
                                            String m_invoice_date = row.getString("m_invoice_date");
                                            String m_invoice_count = row.getString("m_invoice_count");
                                            String m_order_id    = row.getString("m_order_id");

                                            Delivery item = new Delivery(
                                                    m_row_id,
                                                    m_invoice_date,
                                                    m_invoice_count,
                                                    m_order_id
                                            );

                                            invoices.add(i, item);
                                        }

                                        // The field is qualified because the String parameter of
                                        // the same name shadows it. From page 2 on, the trailing
                                        // row added after the previous page is removed before new
                                        // rows are appended after it.
                                        if (InvoicesFragment.this.pageNumber != 1) {
                                            // remove old edit row
                                            invoiceAdapter.removeEditRow();
                                        }

                                        invoiceAdapter.addItems(invoices);
                                        swipeRefresh.setRefreshing(false);

                                        // With totalPages 3, pages 1 and 2 each end with a
                                        // trailing row added. Page 3 sets reachedEnd instead and
                                        // adds no row.
                                        if (InvoicesFragment.this.pageNumber < totalPages) {
                                            invoiceAdapter.addEditRow();
                                        } else {
                                            reachedEnd = true;
                                        }

                                        loadingMore = false;

                                        // The count includes any trailing row, so the empty view
                                        // appears only when the adapter holds neither invoice rows
                                        // nor that row.
                                        if (invoiceAdapter.getItemCount() < 1) {
                                            emptyLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyLayout.setVisibility(View.GONE);
                                        }

                                    } else {
                                        // The retry button is given a listener each time a failure
                                        // is shown. It calls reloadInvoices, so it asks again for
                                        // the current pageNumber and searchText.
                                        swipeRefresh.setRefreshing(false);
                                        connectionBlock.setVisibility(View.VISIBLE);
                                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                reloadInvoices();
                                            }
                                        });
                                    }

                                } catch (JSONException e) {
                                    // Malformed JSON or a missing key is treated like a failed
                                    // request.
                                    swipeRefresh.setRefreshing(false);
                                    connectionBlock.setVisibility(View.VISIBLE);
                                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            reloadInvoices();
                                        }
                                    });
                                }
                            }


                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Network errors and timeouts show the same connection block, with
                                // a retry that repeats the current page.
                                swipeRefresh.setRefreshing(false);
                                connectionBlock.setVisibility(View.VISIBLE);
                                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reloadInvoices();
                                    }
                                });
                            }
                        }) {

                    // Volley calls this when building the POST body. The values come from the
                    // method's arguments, so they match this call even if the fields change before
                    // it is sent.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("customer_id", customerId);
                        params.put("seller_id",   sellerId);
                        params.put("pagenumber",  pageNumber);
                        params.put("itemcount",   itemCount);
                        params.put("search_text", searchText);
                        return params;
                    }
                };

        // 20-second initial timeout, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));



        // Tagged with this fragment so that setupList's cancelAll(this) drops the reply if a new
        // search starts first.
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onRefresh() {
        // Reloads page 1 with the current searchText. Unlike the search paths, it keeps the
        // adapter and scroll listener and does not cancel requests already on their way.
        pageNumber = 1;
        reachedEnd = false;
        invoiceAdapter.clearItems();
        reloadInvoices();
    }

    /**
     * Casts the host to MenuActivity, so the fragment must be hosted there or a ClassCastException
     * is thrown.
     */
    public void attachMenuListener() {
        MenuActivity menuActivity = (MenuActivity) getActivity();
        menuActivity.setBackPressHandler(this);
    }
}
