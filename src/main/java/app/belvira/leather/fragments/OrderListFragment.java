/*
 * Shows the seller's orders in a paged list fetched over HTTP with Volley, filtered by a status
 * spinner and a search box. The search, clear, spinner and swipe handlers reset paging to page 1
 * and call loadOrders, which passes the current fields to requestOrders. Each reply appends its
 * page to the adapter and decides whether a loading footer and more pages follow. The search,
 * clear and spinner handlers call setupOrderList first, so a fresh adapter is in place and replies
 * still pending for the old list are cancelled. While active, the fragment is MenuActivity's
 * back-press handler and removes itself on back.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.OrderAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.model.OrderItem2;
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
 * Implements OnRefreshListener for the swipe gesture and OrderActionListener so MenuActivity can
 * forward back presses here.
 */
public class OrderListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView orderList;
    private OrderAdapter orderAdapter;
    private FragmentNavigator fragmentNavigator;
    private View connectionBlock;
    private Button tryAgainButton;
    private View emptyLayout;
    /**
     * Page to request next: every reset sets it to 1, and each scroll-triggered load adds 1.
     */
    private int pageNumber = 1;
    /**
     * pageCount is the total page count from the last successful reply; itemCount is the page
     * size, sent as itemcount.
     */
    private int pageCount, itemCount = 20;
    /**
     * Both are read by the endless scroll listener: loading blocks a second load-more until a
     * successful reply clears it, and lastPageReached stops paging once pageNumber reaches
     * pageCount.
     */
    private boolean loading = false, lastPageReached = false;
    /**
     * Holds only the rows of the latest reply, because each successful response clears it before
     * refilling.
     */
    private List<OrderItem2> orders;
    private String ordersUrl = "https://app.example/sample/getYourOrderList.php";
    private UserPrefs sessionManager;
    /**
     * customerName stays empty and is only copied into each OrderItem2; sellerId is read once from
     * MenuActivity.shopId.
     */
    private String customerName, sellerId;
    /**
     * Status filter sent as order_status: "0", "1" or empty for spinner positions 0, 1 and 2.
     */
    private String orderStatus;
    /**
     * Trimmed search text sent as search_text; empty means no text filter.
     */
    private String searchText;
    private ProgressHelper keyboardHelper;
    private ImageView clearSearchIcon;
    private ImageView searchIcon;
    private EditText searchField;
    private Spinner statusSpinner;

    /**
     * Clears itself as MenuActivity's back-press handler first, then hands this fragment to
     * fragmentNavigator.
     */
    @Override
    public void onBackPressed() {
        detachFromMenu();
    }

    /**
     * Swipe-to-refresh keeps the current adapter, unlike the search and filter handlers, which
     * rebuild it with setupOrderList.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        lastPageReached = false;
        orderAdapter.clear();
        loadOrders();
    }

    /**
     * Binds views, resets paging and filters, and wires the handlers. Nothing here builds
     * orderAdapter or sends a request directly; both first happen in the spinner's onItemSelected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_your_order, container, false);
        tryAgainButton = rootView.findViewById(R.id.try_again_btn);
        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        orderList = rootView.findViewById(R.id.yourOrder_list_rv);
        emptyLayout = rootView.findViewById(R.id.nothing_layout);
        connectionBlock = rootView.findViewById(R.id.connection_block);
        clearSearchIcon = rootView.findViewById(R.id.search_close_iv);
        searchIcon = rootView.findViewById(R.id.search_iv);
        searchField = rootView.findViewById(R.id.search_et);
        statusSpinner = rootView.findViewById(R.id.filter_spinner);

        fragmentNavigator = new FragmentNavigator(getContext());
        new ProgressDialog(getContext());
        orders = new ArrayList<>();
        sessionManager = new UserPrefs(getContext());
        new DatabaseManager(getContext());

        keyboardHelper = new ProgressHelper(getContext());
        pageNumber = 1;
        lastPageReached = false;
        refreshLayout.setOnRefreshListener(this);
        orderList.setHasFixedSize(true);
        customerName = "";
        sellerId = MenuActivity.shopId;
        orderStatus = "";
        searchText = "";
        searchField.setText("");
        // The watcher below is attached after this setText, so it never sees it; this check sets
        // the clear icon's starting state, hidden for the empty text.
        if (!searchField.getText().toString().trim().equals("")) {
            clearSearchIcon.setVisibility(View.VISIBLE);
        } else {
            clearSearchIcon.setVisibility(View.GONE);
        }

        // Keeps the clear icon visible only while the trimmed text is non-empty.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!searchField.getText().toString().trim().equals("")) {
                    clearSearchIcon.setVisibility(View.VISIBLE);
                } else {
                    clearSearchIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        // Drops the text search but keeps the status filter. The list is rebuilt before loading so
        // cancelled replies can't land in it, and the back handler is registered again.
        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchIcon.setVisibility(View.GONE);
                searchText = "";
                searchField.setText("");
                keyboardHelper.detach(getActivity());
                pageNumber = 1;
                lastPageReached = false;
                orderAdapter.clear();
                setupOrderList();
                registerMenuListener();
                loadOrders();
            }
        });

        // An empty or whitespace-only search resets searchText and loads page 1 again without it,
        // so the pages that follow match the rows shown.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = searchField.getText().toString().trim();
                if (text.equals("")) {
                    searchText = "";
                    pageNumber = 1;
                    lastPageReached = false;
                    orderAdapter.clear();
                    setupOrderList();
                    loadOrders();
                } else {
                    pageNumber = 1;
                    lastPageReached = false;
                    orderAdapter.clear();
                    setupOrderList();
                    searchText = text;
                    keyboardHelper.detach(getActivity());
                    registerMenuListener();
                    loadOrders();
                }
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Acts on a hardware Enter key or the keyboard's Done or Search action, with the
                // same two branches as the search icon. Returning true consumes the action, while
                // false leaves other actions to default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    String text = searchField.getText().toString().trim();
                    if (text.equals("")) {
                        searchText = "";
                        pageNumber = 1;
                        lastPageReached = false;
                        orderAdapter.clear();
                        setupOrderList();
                        loadOrders();
                    } else {
                        pageNumber = 1;
                        lastPageReached = false;
                        orderAdapter.clear();
                        setupOrderList();
                        searchText = text;
                        keyboardHelper.detach(getActivity());
                        registerMenuListener();
                        loadOrders();
                    }
                    return true;
                }
                return false;
            }
        });

        String[] statuses = getContext().getResources().getStringArray(R.array.order_status);
        ArrayAdapter<String> spinnerOrderStatusArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, statuses);
        spinnerOrderStatusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(spinnerOrderStatusArrayAdapter);
        // Index 2 is the default, which maps to an empty orderStatus, so the first load has no
        // status filter.
        statusSpinner.setSelection(2);

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions 0 and 1 send "0" and "1", and position 2 sends an empty string. Any
                // later position returns at default without reloading.
                switch (position) {
                    case 0:
                        setupOrderList();
                        orderStatus = "0";
                        break;
                    case 1:
                        setupOrderList();
                        orderStatus = "1";
                        break;
                    case 2:
                        setupOrderList();
                        orderStatus = "";
                        break;
                    default:
                        return;
                }
                // Reached only for positions 0 to 2: paging restarts and page 1 is loaded with the
                // new filter into the freshly built adapter.
                pageNumber = 1;
                lastPageReached = false;
                setupOrderList();
                orderAdapter.clear();
                loadOrders();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Makes this fragment MenuActivity's back-press handler as soon as its view exists.
        registerMenuListener();
        return rootView;
    }

    /**
     * Parameters shadow the fields of the same names; customerId receives the store id from
     * loadOrders. A pageNumber of "1" shows the refresh spinner. On a failure flag, unparsable
     * JSON or a network error, the spinner stops and the connection block appears, and its button
     * reloads with the fields' current values.
     */
    public void requestOrders(final String customerId, final String sellerId, final String orderStatus, final String pageNumber, final String itemCount, final String searchText) {
        // Hides both panels before each request so an earlier error or empty state doesn't stay on
        // screen while loading.
        connectionBlock.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        if (pageNumber.equals("1")) {
            refreshLayout.setRefreshing(true);
        }
        // A POST, so the map from getParams becomes the form body.
        Request<String> strReq = new StringRequest(Request.Method.POST, ordersUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int success = jObj.getInt("success");
                    if (success == 1) {
                        // The page key holds the total page count as text. parseInt throws
                        // NumberFormatException on a non-numeric value, and the JSONException
                        // catch below doesn't handle it.
                        String page = jObj.getString("page");
                        pageCount = Integer.parseInt(page);
                        orders.clear();
                        JSONArray jsonArray = jObj.getJSONArray("reserves");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // getString throws JSONException for any missing key, including
                            // m_seller_shop_id and m_seller_shop_name. The whole page then falls
                            // to the catch below and is shown as a connection failure.
                            final String id = jsonObject.getString("m_row_id");
                            final String orderDate = jsonObject.getString("m_date");
                            final String status = jsonObject.getString("m_status");
                            final String count = jsonObject.getString("m_count");
                            jsonObject.getString("m_seller_shop_id");
                            jsonObject.getString("m_seller_shop_name");

                            // Store id and name come from UserPrefs rather than the row, and
                            // sellerId is the field, not the request parameter.
                            OrderItem2 order = new OrderItem2(id, orderDate, status, count, sessionManager.getStoreId(), sessionManager.getStoreName(), OrderListFragment.this.sellerId, customerName);
                            orders.add(i, order);
                        }
                        // Compares the field's value at reply time, not the request parameter.
                        // Each reply after the first removes the footer that the previous reply
                        // added, before appending.
                        if (OrderListFragment.this.pageNumber != 1) {
                            orderAdapter.removeLoadingFooter();
                        }
                        orderAdapter.addOrders(orders);
                        refreshLayout.setRefreshing(false);
                        // With page "3", replies for pages 1 and 2 add a footer so scrolling can
                        // load more. The reply for page 3 sets lastPageReached, which the scroll
                        // listener returns from isLastPage.
                        if (OrderListFragment.this.pageNumber < pageCount) {
                            orderAdapter.addLoadingFooter();
                        } else {
                            lastPageReached = true;
                        }
                        // Cleared only on a successful reply, which lets the scroll listener
                        // trigger the next page.
                        loading = false;
                        // Shows the empty layout when the adapter reports no items after this page
                        // is added.
                        if (orderAdapter.getItemCount() < 1) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A success value other than 1 is treated like a network failure, and the
                        // retry reloads the same pageNumber with the current filters.
                        refreshLayout.setRefreshing(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadOrders();
                            }
                        });
                    }
                } catch (JSONException e) {
                    refreshLayout.setRefreshing(false);
                    connectionBlock.setVisibility(View.VISIBLE);
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadOrders();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                refreshLayout.setRefreshing(false);
                connectionBlock.setVisibility(View.VISIBLE);
                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadOrders();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Every value is a string; pagenumber and itemcount are decimal text from
                // loadOrders.
                Map<String, String> params = new HashMap<>();
                params.put("customer_id", customerId);
                params.put("seller_id", sellerId);
                params.put("pagenumber", pageNumber);
                params.put("itemcount", itemCount);
                params.put("search_text", searchText);
                params.put("order_status", orderStatus);
                return params;
            }
        };

        // Volley's policy gives a 20 s timeout and one retry; a multiplier of 1.0 grows the
        // retry's timeout to 40 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        // Tags the request with this fragment, so cancelAll(this) in setupOrderList can cancel it.
        strReq.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(strReq);
    }

    /**
     * Clears the handler before removing the fragment, so MenuActivity no longer routes back
     * presses to it.
     */
    private void detachFromMenu() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        fragmentNavigator.removeFragment(this);
    }

    /**
     * Turns the paging fields into strings and sends the UserPrefs store id as the customer id.
     */
    private void loadOrders() {
        requestOrders(sessionManager.getStoreId(), sellerId, orderStatus, String.valueOf(pageNumber), String.valueOf(itemCount), searchText);
    }

    /**
     * The cast requires the host to be MenuActivity. Calling this again just sets the same
     * handler.
     */
    public void registerMenuListener() {
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }

    /**
     * Replaces orders and the adapter with empty ones and attaches a new layout manager and scroll
     * listener in place of the old ones. Replies still on their way for the list it replaces are
     * dropped, so none lands in the new one.
     */
    private void setupOrderList() {
        MainApplication.getRequestQueue(getContext()).cancelAll(this);
        orders = new ArrayList<>();
        // The adapter starts empty and is filled only by addOrders in requestOrders.
        orderAdapter = new OrderAdapter(getContext(), new ArrayList<>(), "your_order");
        // Both callbacks are empty, so taps and long presses on orders do nothing in this list.
        orderAdapter.setOnOrderActionListener(new OrderAdapter.OrderActionListener() {
            @Override
            public void onOrderClick(int position, View view) {
            }

            @Override
            public void onOrderLongClick(int position, View view) {
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        orderList.setLayoutManager(linearLayoutManager);
        orderList.setItemAnimator(new DefaultItemAnimator());
        orderList.setAdapter(orderAdapter);
        orderList.clearOnScrollListeners();
        orderList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {

            // Sets loading before the request so isLoading blocks repeat triggers while it is
            // pending. For example, after page 1 of 3, scrolling near the end requests page 2.
            @Override
            protected void loadMoreItems() {
                loading = true;
                pageNumber += 1;
                loadOrders();
            }

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            public boolean isLastPage() {
                return lastPageReached;
            }
        });
    }
}
