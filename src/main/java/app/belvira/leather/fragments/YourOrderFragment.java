/*
 * Shows the line items of one order in a paged, searchable list with the order's id, date, count
 * and status, and offers four actions: reorder into the local cart, build a PDF of the order, open
 * that PDF, and open the order's invoice. Order header values arrive as fragment arguments; when
 * opened from a notification, the header is fetched from the server instead, and the PDF controls
 * stay hidden until that fetch succeeds. List pages are fetched by POST through the shared Volley
 * queue. The fields pageNumber, lastPageReached, isLoading and searchText hold the paging state,
 * which each search, refresh and scroll handler resets or advances before calling loadOrders. The
 * fragment registers itself as the activity's back-press handler and hands that role back to an
 * OrderListFragment or CategoryFragment in nav_frame when its view is destroyed.
 */
package app.belvira.leather.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.OrderDetailsAdapter;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.dialog.PdfTitleDialog;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.model.OrderItem;
import app.belvira.leather.pdf.PdfCreator;
import app.belvira.leather.pdf.PdfPaths;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.ProgressHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YourOrderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    private Button tryAgainButton;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * nothingLayout appears when a successful page leaves the adapter with no rows.
     * connectionBlock appears on any failed or unparsable page response, with tryAgainButton wired
     * to reload.
     */
    private View nothingLayout;
    private View connectionBlock;

    private ImageView searchCloseIcon;
    private ImageView searchIcon;
    private EditText searchEdit;
    /**
     * Query sent as search_text with every page request; "" means unfiltered. Only the search
     * icon, the keyboard action and the close icon change it, and refresh keeps it.
     */
    private String searchText;

    private RecyclerView orderList;
    /**
     * Shared by generatePdf and reorder, each of which sets its own message before showing it and
     * dismisses it on every response path.
     */
    ProgressDialog progressDialog;

    /**
     * 1-based number of the page most recently requested. It is reset to 1 on view creation,
     * refresh and search, and only the scroll listener advances it.
     */
    private int pageNumber = 1;
    /**
     * Total page count parsed from the server's "page" field on each successful page; compared
     * against pageNumber to decide whether more pages remain.
     */
    private int lastPage;
    private boolean lastPageReached = false;
    /**
     * Sent as itemcount, so each request asks for up to 20 rows.
     */
    private int pageSize = 20;
    /**
     * Set true when the scroll listener requests another page and back to false only after a page
     * parses successfully.
     */
    private boolean isLoading = false;
    /**
     * These four header strings default to "" and are filled from the arguments, or from
     * loadOrderInfo on the notification path; orderCount and orderDate are also written into the
     * PDF.
     */
    private String orderId;
    private String orderDate;
    private String orderStatus;
    private String orderCount;
    /**
     * Overwritten by whichever of the page, PDF or order-info responses arrives last; an empty
     * value keeps the view-invoice button hidden.
     */
    private String invoiceId;
    private TextView orderIdText;
    private TextView orderDateText;
    private TextView orderStatusText;
    private TextView orderCountText;
    private Button orderAgainButton, createPdfButton;
    /**
     * Reused as a per-page buffer: loadOrderItems clears and refills it for each page before
     * handing it to the adapter.
     */
    List<OrderItem> orderItems;
    private boolean isNotification;
    OrderDetailsAdapter orderAdapter;
    FragmentNavigator fragmentNavigator;
    /**
     * Title from PdfTitleDialog; generatePdf appends ".pdf" to it to form the file name.
     */
    private String pdfName;
    UserPrefs userSession;
    private LinearLayout pdfLayout;
    private Button showPdfButton, viewInvoiceButton;
    private ProgressHelper keyboardHelper;
    private DatabaseManager cartDatabase;
    /**
     * All four endpoints are called with POST and form parameters built in each request's
     * getParams override.
     */
    private String orderDetailUrl = "https://app.shop.example/sample/getYourOrderDetailList.php";
    private String orderAgainUrl = "https://app.shop.example/sample/orderAgain.php";
    private String orderInfoUrl = "https://app.shop.example/sample/getYourOrder.php";
    private String pdfOrderDetailUrl = "https://app.shop.example/sample/getPdfOrderDetailList.php";
    /**
     * Backed by the "permissionStatus" preferences file; the permission name is the key, and true
     * records that an earlier check found the permission missing.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Attached to tryAgainButton after every failed page load. It re-requests the current
     * pageNumber with the current searchText, so a failed page 3 is retried as page 3, not page 1.
     */
    private View.OnClickListener reloadOrdersImplementation = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadOrders();
        }
    };

    /**
     * Converts the paging fields to the strings the request expects; for example, pageNumber 2 and
     * pageSize 20 become "2" and "20".
     */
    private void loadOrders() {
        loadOrderItems(orderId, String.valueOf(pageNumber), String.valueOf(pageSize), searchText);
    }

    @Override
    public void onBackPressed() {
        clearMenuListener();
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        lastPageReached = false;
        orderAdapter.clearItems();
        loadOrders();
    }

    /**
     * The result of getActivity() must be a MenuActivity, or the cast throws ClassCastException.
     */
    private void clearMenuListener() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        // The handler is cleared before removal, so the activity stops routing back presses to
        // this fragment once it is gone.
        fragmentNavigator.removeFragment(this);
    }

    @Override
    public void onDestroyView() {
        // Gives the activity's back handling to the fragment now in nav_frame, but only if it is
        // an OrderListFragment or a CategoryFragment; for any other fragment nothing is registered
        // here. This runs before super.onDestroyView().
        Fragment currentFragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (currentFragment instanceof OrderListFragment) {
            OrderListFragment orderListFragment = (OrderListFragment) currentFragment;
            orderListFragment.registerMenuListener();
        } else if (currentFragment instanceof CategoryFragment) {
            CategoryFragment categoryFragment = (CategoryFragment) currentFragment;
            categoryFragment.registerMenuListener();
        }
        super.onDestroyView();
    }

    /**
     * Called when the view is built and after each submitted search, so back presses reach this
     * fragment again.
     */
    public void registerMenuListener() {
        ((MenuActivity) getActivity()).setBackPressHandler(YourOrderFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_your_order_details, container, false);
        tryAgainButton = view.findViewById(R.id.try_again_btn);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        orderList = view.findViewById(R.id.yourOrder_list_rv);
        nothingLayout = view.findViewById(R.id.nothing_layout);
        connectionBlock = view.findViewById(R.id.connection_block);
        searchCloseIcon = view.findViewById(R.id.search_close_iv);
        searchIcon = view.findViewById(R.id.search_iv);
        searchEdit = view.findViewById(R.id.search_et);
        orderIdText = view.findViewById(R.id.order_id_tv);
        orderDateText = view.findViewById(R.id.order_date_tv);
        orderStatusText = view.findViewById(R.id.order_status_tv);
        orderCountText = view.findViewById(R.id.order_count_tv);
        orderAgainButton = view.findViewById(R.id.order_again_btn);
        createPdfButton = view.findViewById(R.id.create_pdf_btn);
        pdfLayout = view.findViewById(R.id.pdf_ll);
        showPdfButton = view.findViewById(R.id.show_pdf_btn);
        viewInvoiceButton = view.findViewById(R.id.view_invoice_btn);
        // Helpers are rebuilt from the current context each time the view is created.
        fragmentNavigator = new FragmentNavigator(getContext());
        progressDialog = new ProgressDialog(getContext());
        orderItems = new ArrayList<>();
        userSession = new UserPrefs(getContext());
        keyboardHelper = new ProgressHelper(getContext());
        cartDatabase = new DatabaseManager(getContext());

        // Hidden until a response carries a non-empty invoice_id.
        viewInvoiceButton.setVisibility(View.GONE);

        // Fields on the fragment instance outlive its view, so paging is reset here each time the
        // view is built.
        pageNumber = 1;
        lastPageReached = false;
        swipeRefresh.setOnRefreshListener(this);
        orderList.setHasFixedSize(true);
        // Defaults used when an argument is absent; only the five keys below are read, and any
        // other key is ignored.
        orderId = "";
        orderDate = "";
        orderStatus = "";
        orderCount = "";
        isNotification = false;
        if (getArguments() != null) {
            Set<String> extra = getArguments().keySet();
            for (String key : extra) {
                switch (key) {
                    case "order_id":
                        orderId = getArguments().getString(key);
                        break;
                    case "order_date":
                        orderDate = getArguments().getString(key);
                        break;
                    case "order_status":
                        orderStatus = getArguments().getString(key);
                        break;
                    case "order_count":
                        orderCount = getArguments().getString(key);
                        break;
                    case "is_notification":
                        isNotification = getArguments().getBoolean(key);
                        break;
                }
            }
        }
        orderIdText.setText(orderId);
        orderDateText.setText(orderDate);
        orderCountText.setText(orderCount);
        // Maps the status code to a label: "0" shows waiting_answer, "1" shows is_replied, and any
        // other value leaves the label blank.
        switch (orderStatus) {
            case "0":
                orderStatusText.setText(getContext().getResources().getString(R.string.waiting_answer));
                break;
            case "1":
                orderStatusText.setText(getContext().getResources().getString(R.string.is_replied));
                break;
            default:
                orderStatusText.setText("");
                break;
        }

        viewInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a CategoryFragment for this order's invoice, added on top of nav_frame,
                // with is_notification forced to true.
                Fragment nextFragment = new CategoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("invoice_id", invoiceId);
                bundle.putBoolean("is_notification", true);
                nextFragment.setArguments(bundle);
                fragmentNavigator.addFragmentToContainer(nextFragment, R.id.nav_frame);
            }
        });

        createPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the permission is missing, hasStoragePermission starts its request or
                // settings flow and returns false. No title dialog opens, so the user must tap
                // again once access is granted.
                if (hasStoragePermission()) {
                    PdfTitleDialog dialog = new PdfTitleDialog(getActivity());
                    dialog.show();
                    dialog.setCallback(new PdfTitleDialog.OnTitleListener() {
                        @Override
                        public void onTitleEntered(String title) {
                            pdfName = title;
                            // An empty title builds no PDF; the dialog simply closes.
                            if (!pdfName.equals("")) {
                                generatePdf(orderId, userSession.getStoreId());
                            }
                        }
                    });
                }
            }
        });

        showPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfPaths.openPdfFile(getContext());
            }
        });

        searchText = "";
        searchEdit.setText("");
        // The clear icon is shown only when the field holds non-blank text; whitespace alone
        // counts as empty.
        if (!searchEdit.getText().toString().trim().equals("")) searchCloseIcon.setVisibility(View.VISIBLE);
        else searchCloseIcon.setVisibility(View.GONE);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!searchEdit.getText().toString().trim().equals("")) searchCloseIcon.setVisibility(View.VISIBLE);
                else searchCloseIcon.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Clears the query and reloads page 1 without a filter, on a freshly built adapter.
        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCloseIcon.setVisibility(View.GONE);
                searchText = "";
                searchEdit.setText("");
                keyboardHelper.detach(getActivity());
                pageNumber = 1;
                lastPageReached = false;
                orderAdapter.clearItems();
                setupList();
                registerMenuListener();
                loadOrders();
            }
        });

        // Both branches restart from page 1 on a new adapter; only a non-empty query is stored in
        // searchText and hides input through keyboardHelper.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String search = searchEdit.getText().toString().trim();
                // An empty query clears searchText and loads page 1 again without it, so the
                // pages that follow match the rows shown.
                if (search.equals("")) {
                    searchText = "";
                    pageNumber = 1;
                    lastPageReached = false;
                    orderAdapter.clearItems();
                    setupList();
                    loadOrders();
                } else {
                    pageNumber = 1;
                    lastPageReached = false;
                    orderAdapter.clearItems();
                    setupList();
                    searchText = search;
                    keyboardHelper.detach(getActivity());
                    registerMenuListener();
                    loadOrders();
                }
            }
        });

        // Applies the same logic as the search icon to a hardware Enter key or the keyboard's Done
        // or Search action. Returning true consumes the action; other actions return false and
        // keep their default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    String search = searchEdit.getText().toString().trim();
                    if (search.equals("")) {
                        searchText = "";
                        pageNumber = 1;
                        lastPageReached = false;
                        orderAdapter.clearItems();
                        setupList();
                        loadOrders();
                    } else {
                        pageNumber = 1;
                        lastPageReached = false;
                        orderAdapter.clearItems();
                        setupList();
                        searchText = search;
                        keyboardHelper.detach(getActivity());
                        registerMenuListener();
                        loadOrders();
                    }
                    return true;
                }
                return false;
            }
        });

        orderAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reorder only proceeds when the local cart for this store has no rows; otherwise
                // a toast reports that the cart is not empty. Any exception here is swallowed
                // without a message.
                cartDatabase.open();
                try {
                    String storeId = userSession.getStoreId();
                    Cursor cartCursor = cartDatabase.getCartItemsByBuyer(storeId);
                    cartCursor.moveToFirst();
                    // The row count alone decides; moveToFirst's result is not used.
                    if (cartCursor.getCount() > 0) {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.cart_not_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        reorder(orderId);
                    }
                    cartCursor.close();
                    cartDatabase.close();
                } catch (Exception e) {
                }
            }
        });

        // On the notification path the header comes from the server. The PDF controls stay hidden
        // until loadOrderInfo succeeds and shows them again.
        if (isNotification) {
            pdfLayout.setVisibility(View.GONE);
            loadOrderInfo(orderId, userSession.getStoreId());
        }

        // setupList must run before loadOrders, because the page response writes into
        // orderAdapter.
        setupList();
        registerMenuListener();
        loadOrders();
        return view;
    }

    /**
     * Each call replaces orderItems and orderAdapter with empty ones and binds the new adapter to
     * the RecyclerView. Rows from earlier pages are therefore dropped.
     */
    private void setupList() {

        orderItems = new ArrayList<>();
        orderAdapter = new OrderDetailsAdapter(getContext(), new ArrayList<OrderItem>());
        orderAdapter.setOnRowClickListener(new OrderDetailsAdapter.OrderDetailsClickListener() {
            @Override
            public void onRowClick(int position, View v) {
                // Reads the fragment currently in nav_frame to choose between replacing it and
                // stacking on top of it.
                Fragment oldFragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
                Fragment newFragment = new ProductDetailFragment();
                Bundle bundle = new Bundle();
                // Product id and parent id come from the adapter's row at the clicked position and
                // are passed to the detail screen.
                String pro_copy_id = orderAdapter.getProductId(position);
                String store_id = orderAdapter.getParentId(position);
                bundle.putString("view_product_copy_id", pro_copy_id);
                bundle.putString("view_store_id", store_id);
                bundle.putInt("frame", R.id.nav_frame);
                bundle.putString("section", "product_detail");
                newFragment.setArguments(bundle);
                // A detail screen already on top is replaced rather than stacked, so repeated row
                // clicks from a detail screen do not pile up screens.
                if (oldFragment instanceof ProductDetailFragment) {
                    fragmentNavigator.replaceFragment(newFragment);
                } else {
                    fragmentNavigator.addFragmentToContainer(newFragment, R.id.nav_frame);
                }
            }

            @Override
            public void onRowLongClick(int position, View v) {

            }
        });

        // Vertical, non-reversed list built with the application context.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        orderList.setLayoutManager(layoutManager);
        orderList.setItemAnimator(new DefaultItemAnimator());
        orderList.setAdapter(orderAdapter);
        orderList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public boolean isLoading() {
                return lastPageReached;
            }

            @Override
            public boolean isLastPage() {
                return isLoading;
            }

            @Override
            protected void loadMoreItems() {
                isLoading = true;
                pageNumber = pageNumber + 1;
                loadOrders();
            }
        });
    }

    /**
     * Returns true only when storage write access is already granted. Otherwise it returns false
     * after starting one of three flows: an explanation dialog that re-requests, a direct request,
     * or a dialog that opens the app's settings page.
     */
    private boolean hasStoragePermission() {
        boolean hasPermission = true;
        // Reopened on each call, so onRequestPermissionsResult can rely on it once a check has
        // run.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        int storagePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.access_permission_title));
                builder.setMessage(getResources().getString(R.string.access_permission_pdf));

                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 100 is the one onRequestPermissionsResult handles.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                //Show Dialog
                builder.show();

            } else {

                // The preference is still false the first time a missing permission is seen, so
                // the system prompt is requested directly.
                if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

                } else {
                    // After an earlier attempt, no rationale usually means the system prompt will
                    // not appear again, so the dialog offers the app's settings screen instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.access_permission_title));
                    builder.setMessage(getResources().getString(R.string.access_permission_pdf));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getContext(), getResources().getString(R.string.do_permission), Toast.LENGTH_LONG).show();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();

                }
            }

            // Written on every call that finds the permission missing, so the next check without a
            // rationale takes the settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.apply();
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array, which Android returns when the request is interrupted, is
            // treated as a denial.
            if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.access_permission_title));
                    builder.setMessage(getResources().getString(R.string.access_permission_pdf));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    //Show Dialog
                    builder.show();

                } else {

                    // hasStoragePermission stores true before any request it made can return, so a
                    // denial without a rationale arriving here normally takes the settings branch.
                    if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getResources().getString(R.string.access_permission_title));
                        builder.setMessage(getResources().getString(R.string.access_permission_pdf));

                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getContext(), getResources().getString(R.string.do_permission), Toast.LENGTH_LONG).show();
                            }
                        });

                        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Fetches the order's rows for the PDF with order_id and my_store_id. It then writes a file
     * named pdfName + ".pdf" into PdfPaths' directory, with the session store name, orderCount,
     * orderDate and the invoice id just received as header data.
     */
    public void generatePdf(String order_id, String store_id) {
        progressDialog.setMessage(getResources().getString(R.string.progress_message_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // A non-cancelable indeterminate spinner blocks the screen until the response or an error
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, pdfOrderDetailUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            int success = result.getInt("success");
                            if (success == 1) {
                                // invoiceId is updated here, but the view-invoice button's
                                // visibility is only changed by the list and order-info responses.
                                invoiceId = result.getString("invoice_id");
                                String row_id;
                                String product_id;
                                String product_title;
                                String product_image;
                                String product_count;
                                String product_reply;
                                // This local list shadows the field, so building the PDF leaves
                                // the on-screen buffer untouched.
                                List<OrderItem> orderItems = new ArrayList<>();
                                JSONArray array = result.getJSONArray("reserves");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject data = array.getJSONObject(i);
                                    row_id = data.getString("m_row_id");
                                    product_id = data.getString("m_product_id");
                                    product_title = data.getString("m_product_title");
                                    product_image = data.getString("m_product_image");
                                    product_count = data.getString("m_product_count");
                                    product_reply = data.getString("m_explain");
                                    OrderItem orderItem = new OrderItem(row_id, product_id, product_title, product_image, product_count, product_reply, order_id, userSession.getStoreId(), "", "", "", "", "", "-1", "", "");
                                    // Since i always equals the list's current size, add(i, ...)
                                    // appends, keeping server order.
                                    orderItems.add(i, orderItem);
                                }
                                String timestamp = new SimpleDateFormat("dd_MM_yyyy_hh_mm_ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                                // For example, a title of "march" gives "march.pdf" in the PDF
                                // directory.
                                String fileName = pdfName + ".pdf";
                                PdfCreator pdfCreator = new PdfCreator();
                                pdfCreator.writeOrders(PdfPaths.getPdfDirectory(getContext()) + fileName, getContext(), order_id, userSession.getStoreName(), orderCount, orderDate, invoiceId, orderItems);
                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and timeouts, after the single retry, end here with a
                        // different message than a parse failure.
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", order_id);
                params.put("my_store_id", store_id);
                return params;
            }
        };
        // 20-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 20 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        // Tagging with the fragment lets the queue cancel its requests as a group through
        // cancelAll(this).
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * The String parameter pageNumber shadows the int field. The response code reaches the field
     * through YourOrderFragment.this.pageNumber.
     */
    public void loadOrderItems(String order_id, String pageNumber, String itemCount, String search_text) {
        connectionBlock.setVisibility(View.GONE);
        if (pageNumber.equals("1")) {
            // The refresh spinner shows only for page 1; later pages load behind the extra row the
            // adapter keeps at the end.
            swipeRefresh.setRefreshing(true);
        }
        Request<String> stringRequest = new StringRequest(Request.Method.POST, orderDetailUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String row_id;
                        String product_id;
                        String product_title;
                        String product_image;
                        String product_count;
                        String product_reply;
                        try {
                            JSONObject result = new JSONObject(response);
                            int success = result.getInt("success");
                            if (success == 1) {
                                // The invoice button's visibility is refreshed from every
                                // successful page.
                                invoiceId = result.getString("invoice_id");
                                if (invoiceId.equals(""))
                                    viewInvoiceButton.setVisibility(View.GONE);
                                else
                                    viewInvoiceButton.setVisibility(View.VISIBLE);
                                String page = result.getString("page");
                                lastPage = Integer.parseInt(page);
                                // The field buffer is cleared and refilled with just this page's
                                // rows before they are appended to the adapter.
                                orderItems.clear();
                                JSONArray array = result.getJSONArray("reserves");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject data = array.getJSONObject(i);
                                    row_id = data.getString("m_row_id");
                                    product_id = data.getString("m_product_id");
                                    product_title = data.getString("m_product_title");
                                    product_image = data.getString("m_product_image");
                                    product_count = data.getString("m_product_count");
                                    product_reply = data.getString("m_explain");
                                    String parent_id = data.getString("m_parent_id");
                                    String reply = data.getString("m_parent_reply");
                                    // List rows also carry m_parent_id and m_parent_reply, which
                                    // the PDF rows leave blank.
                                    OrderItem orderItem = new OrderItem(row_id, product_id, product_title, product_image, product_count, product_reply, order_id, userSession.getStoreId(), parent_id, "", "", reply, "", "", "", "");
                                    orderItems.add(i, orderItem);
                                }
                                // A trailing extra row is added after each page that has
                                // successors and removed before the next page is appended, so it
                                // stays last. With lastPage 3: after page 1 it is added; page 2
                                // removes and re-adds it; page 3 removes it and sets
                                // lastPageReached.
                                if (YourOrderFragment.this.pageNumber != 1) orderAdapter.removeEditRow();
                                orderAdapter.addItems(orderItems);
                                swipeRefresh.setRefreshing(false);
                                if (YourOrderFragment.this.pageNumber < lastPage) {
                                    orderAdapter.addEditRow();
                                } else {
                                    lastPageReached = true;
                                }

                                // Cleared only on a successful page; failure paths leave it as it
                                // was.
                                isLoading = false;
                                // A count of 0 after a successful page, such as a search with no
                                // matches, shows the empty-state layout.
                                if (orderAdapter.getItemCount() < 1) {
                                    nothingLayout.setVisibility(View.VISIBLE);
                                } else {
                                    nothingLayout.setVisibility(View.GONE);
                                }

                            } else {
                                // success other than 1 is shown like a network failure, with a
                                // retry of the same page.
                                swipeRefresh.setRefreshing(false);
                                connectionBlock.setVisibility(View.VISIBLE);
                                tryAgainButton.setOnClickListener(reloadOrdersImplementation);
                            }
                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            connectionBlock.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(reloadOrdersImplementation);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefresh.setRefreshing(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                        tryAgainButton.setOnClickListener(reloadOrdersImplementation);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // search_text is "" when no filter is active.
                Map<String, String> params = new HashMap<>();
                params.put("order_id", order_id);
                params.put("pagenumber", pageNumber);
                params.put("itemcount", itemCount);
                params.put("search_text", search_text);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * Asks the server for the order's rows, and on success 1 inserts each one into the local cart,
     * updates the badge and switches to the cart screen. Any other outcome shows failed_add and
     * leaves the cart untouched.
     */
    public void reorder(String order_id) {
        progressDialog.setMessage(getContext().getResources().getString(R.string.progress_message_request));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, orderAgainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject result;
                        try {
                            result = new JSONObject(response);
                            int success = result.getInt("success");
                            // Only the dialog is closed on success; the cart is filled in the
                            // second try block below.
                            if (success == 1) {
                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Any exception from here on, from JSON or the database, closes the
                        // database with no message, and the cart screen is not opened.
                        try {
                            String product_id;
                            String product_title;
                            String product_image;
                            String product_count;
                            String product_reply;
                            String product_parent_id;
                            String product_parent_reply;
                            cartDatabase.open();
                            JSONArray array = result.getJSONArray("reserves");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject data = array.getJSONObject(i);
                                product_id = data.getString("m_product_id");
                                product_title = data.getString("m_product_title");
                                product_image = data.getString("m_product_image");
                                product_count = data.getString("m_product_count");
                                product_reply = data.getString("m_explain");
                                // The reseller id and reply from this endpoint are stored in the
                                // cart as parent id and parent reply.
                                product_parent_id = data.getString("m_reseller_id");
                                product_parent_reply = data.getString("m_reseller_reply");
                                String store_id = userSession.getStoreId();
                                cartDatabase.insertCartItem(product_id, product_title, product_image, product_count, product_reply, product_parent_id, product_parent_reply, store_id);
                            }

                            cartDatabase.close();
                            // The badge shows the number of rows inserted; the order-again button
                            // calls reorder only when the cart is empty, so that number is then
                            // the cart's size.
                            MenuActivity.cartBadge.setText(String.valueOf(array.length()));
                            MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                            // Marks the bottom menu entry at index 2 through MenuActivity's static
                            // fields before the cart screen replaces nav_frame.
                            MenuActivity.bottomMenu.getItem(2).setChecked(true);
                            fragmentNavigator.replaceFragmentInContainer(new ShoppingCartFragment(), R.id.nav_frame);
                        } catch (Exception e) {
                            cartDatabase.close();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", order_id);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * Used on the notification path to fill the header from the server. On success it shows the
     * PDF controls. A failed request or parse is silent, leaving the header from the arguments and
     * the PDF controls hidden.
     */
    public void loadOrderInfo(String order_id, String store_id) {
        Request<String> stringRequest = new StringRequest(Request.Method.POST, orderInfoUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String row_id;
                            String seller_shop_id;
                            String seller_shop_name;
                            JSONObject result = new JSONObject(response);
                            int success = result.getInt("success");
                            if (success == 1) {
                                invoiceId = result.getString("invoice_id");
                                if (invoiceId.equals(""))
                                    viewInvoiceButton.setVisibility(View.GONE);
                                else
                                    viewInvoiceButton.setVisibility(View.VISIBLE);
                                // All six keys must be present: a missing one throws
                                // JSONException, which skips the rest of the header update and
                                // leaves the PDF controls hidden.
                                row_id = result.getString("m_row_id");
                                orderDate = result.getString("m_date");
                                orderStatus = result.getString("m_status");
                                orderCount = result.getString("m_count");
                                seller_shop_id = result.getString("m_seller_shop_id");
                                seller_shop_name = result.getString("m_seller_shop_name");
                                orderDateText.setText(orderDate);
                                orderCountText.setText(orderCount);
                                // Code "0" maps to R.string.waiting here, while the argument path
                                // uses R.string.waiting_answer for the same code.
                                switch (orderStatus) {
                                    case "0":
                                        orderStatusText.setText(getContext().getResources().getString(R.string.waiting));
                                        break;
                                    case "1":
                                        orderStatusText.setText(getContext().getResources().getString(R.string.is_replied));
                                        break;
                                    default:
                                        orderStatusText.setText("");
                                        break;
                                }

                                pdfLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", order_id);
                // This endpoint takes the store under "store_id"; the PDF endpoint takes it under
                // "my_store_id".
                params.put("store_id", store_id);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }
}
