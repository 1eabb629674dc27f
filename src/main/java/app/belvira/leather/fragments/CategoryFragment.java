/*
 * Shows one invoice's line items in a paged, searchable list fetched by POST from a remote
 * service, under a header of order and invoice fields taken from the fragment arguments or, when
 * opened from a notification, from a second request. The fields pageNumber, lastPageReached,
 * isLoading and searchText hold the paging state. The search handlers, the swipe refresh, the
 * endless scroll listener and the page response handler all share that state; each reload sets
 * page 1, clears the adapter and calls loadCurrentPage, which passes the current state to
 * loadInvoiceItems. On the last page the response handler appends an InvoiceSummary row and stops
 * paging; on earlier pages it appends an extra row through addEditRow. A third request fetches the
 * invoice rows without paging parameters so a PDF can be written under a title the user types,
 * once a storage permission check passes.
 */
package app.belvira.leather.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.InvoiceDetailAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.dialog.PdfTitleDialog;
import app.belvira.leather.model.InvoiceItem;
import app.belvira.leather.model.InvoiceSummary;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener, so a pull-down calls onRefresh. registerMenuListener
 * hands this instance to MenuActivity as the back press handler, and goBack takes it away again.
 */
public class CategoryFragment extends Fragment implements OrderActionListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView orderIdText, invoiceDateText, invoiceIdText, invoiceCountText;
    FragmentNavigator navigator;
    /**
     * The 1-based page number sent as "pagenumber". loadMoreItems increments it, and every reload
     * path sets it back to 1 before requesting.
     */
    private int pageNumber = 1;
    /**
     * Set true once a response for a page at or past totalPages arrives. isLastPage returns it to
     * the scroll listener, and every reload sets it back to false.
     */
    private boolean lastPageReached = false;
    /**
     * The number of rows requested per page, sent as "itemcount".
     */
    private int pageSize = 20;
    /**
     * Parsed from the "page" field of each item response and compared with pageNumber. For
     * example, "3" means pages 1 and 2 end with the addEditRow row and page 3 ends with the
     * summary row.
     */
    private int totalPages;
    /**
     * searchText is empty when no filter applies. It is sent as "search_text" with every page
     * request, so later pages use the same filter as page 1. The header strings hold either
     * argument values or values from loadInvoiceInfo, and generatePdf reads them.
     */
    private String orderId, invoiceDate, invoiceCount, invoiceId, pdfName, searchText;
    private RecyclerView recyclerView;
    InvoiceDetailAdapter adapter;
    /**
     * Scratch list for one page batch. The response handler clears and refills it, then replaces
     * it with a one-element list holding the summary; setupList also reassigns it.
     */
    List<Object> items;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView searchCloseIcon, searchIcon;
    private EditText searchEdit;
    UserPrefs userPrefs;
    private Button tryAgainButton, createPdfButton, showPdfButton;
    private View nothingLayout, connectionBlock;
    private LinearLayout pdfLayout;
    private ProgressHelper progressHelper;
    ProgressDialog progressDialog;
    /**
     * Three endpoints: paged line items, header fields for one invoice, and the unpaged line items
     * used to build the PDF.
     */
    private String invoiceDetailUrl = "https://api.example/sample/getYourInvoiceDetailList.php";
    private String invoiceUrl = "https://api.example/sample/getYourInvoice.php";
    private String pdfDetailUrl = "https://api.example/sample/getPdfInvoiceDetailList.php";
    /**
     * Set true in loadMoreItems before the next page is requested, and set false after a
     * successful page has been added to the adapter.
     */
    private boolean isLoading = false;
    /**
     * Read from the "is_notification" argument. When it is true, the PDF controls are hidden and
     * the header is reloaded from the server, which shows them again on success.
     */
    private boolean isNotification;
    /**
     * Preferences file "permissionStatus". The boolean keyed by the permission name records that a
     * storage permission request has already been made, which separates a first request from a
     * later denial.
     */
    private SharedPreferences permissionPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_invoice_details, container, false);

        tryAgainButton = view.findViewById(R.id.try_again_btn);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        recyclerView = view.findViewById(R.id.invoice_detail_list_rv);
        nothingLayout = view.findViewById(R.id.nothing_layout);
        connectionBlock = view.findViewById(R.id.connection_block);
        searchCloseIcon = view.findViewById(R.id.search_close_iv);
        searchIcon = view.findViewById(R.id.search_iv);
        searchEdit = view.findViewById(R.id.search_et);
        orderIdText = view.findViewById(R.id.order_id_tv);
        invoiceDateText = view.findViewById(R.id.invoice_date_tv);
        invoiceIdText = view.findViewById(R.id.invoice_id_tv);
        invoiceCountText = view.findViewById(R.id.invoice_count_tv);
        createPdfButton = view.findViewById(R.id.create_pdf_btn);
        pdfLayout = view.findViewById(R.id.pdf_ll);
        showPdfButton = view.findViewById(R.id.show_pdf_btn);
        createPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF flow continues only when the permission is already granted. Otherwise
                // hasStoragePermission starts a dialog or request and returns false, and the user
                // must tap again after granting.
                if (hasStoragePermission()) {
                    PdfTitleDialog dialog = new PdfTitleDialog(getActivity());
                    dialog.show();
                    // pdfName is stored in a field because generatePdf's response handler builds
                    // the file name from it later. An empty title generates nothing.
                    dialog.setCallback(new PdfTitleDialog.OnTitleListener() {
                        @Override
                        public void onTitleEntered(String title) {
                            pdfName = title;
                            if (!pdfName.equals("")) {
                                generatePdf(invoiceId);
                            }
                        }
                    });
                }
            }
        });

        showPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfPaths.openPdfFile(getContext());
            }
        });


        navigator = new FragmentNavigator(getContext());
        progressDialog = new ProgressDialog(getContext());
        items = new ArrayList<>();
        userPrefs = new UserPrefs(getContext());
        new DatabaseManager(getContext());
        progressHelper = new ProgressHelper(getContext());
        // These fields can keep values when the view is recreated for the same fragment instance,
        // so each new view starts again from page 1.
        pageNumber = 1;
        lastPageReached = false;

        // Set SwipeRefreshLayout
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.setHasFixedSize(true);

        // Get order info from arguments
        orderId = "";
        invoiceDate = "";
        invoiceCount = "";
        invoiceId = "";
        isNotification = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Walks every key and picks out the known ones; any other key falls through to default
            // and is ignored.
            for (String item : getArguments().keySet()) {
                switch (item) {
                    case "invoice_id":
                        invoiceId = getArguments().getString(item);
                        break;
                    case "order_id":
                        orderId = getArguments().getString(item);
                        break;
                    case "invoice_date":
                        invoiceDate = getArguments().getString(item);
                        break;
                    case "invoice_count":
                        invoiceCount = getArguments().getString(item);
                        break;
                    case "is_notification":
                        isNotification = getArguments().getBoolean(item);
                        break;
                    default:
                }
            }
        }
        // Shows the argument values at once. loadInvoiceInfo may overwrite them later when
        // isNotification is true.
        orderIdText.setText(orderId);
        invoiceDateText.setText(invoiceDate);
        invoiceCountText.setText(invoiceCount);
        invoiceIdText.setText(invoiceId);

        // Init search view
        searchText = "";
        // searchText starts empty, so this check always hides the close icon at start. It matches
        // the rule that onTextChanged uses below.
        searchEdit.setText(searchText);
        if (!(searchEdit.getText().toString().trim().equals(""))) {
            searchCloseIcon.setVisibility(View.VISIBLE);
        } else {
            searchCloseIcon.setVisibility(View.GONE);
        }

        // Listen text change event
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Typing only toggles the close icon on whether the trimmed text is non-empty. A
            // search runs only from the search icon or the keyboard action.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Show search close icon
                if (!(searchEdit.getText().toString().trim().equals(""))) {
                    searchCloseIcon.setVisibility(View.VISIBLE);
                }
                // Hide search close icon
                else {
                    searchCloseIcon.setVisibility(View.GONE);
                }
            }
        });

        // Listen search close icon
        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the search drops the filter and reloads page 1. clearItems empties the
                // old adapter, then setupList builds a new one and attaches it before
                // loadCurrentPage sends the request.
                searchCloseIcon.setVisibility(View.GONE);
                searchText = "";
                searchEdit.setText(searchText);
                progressHelper.detach(getActivity());
                pageNumber = 1;
                lastPageReached = false;
                adapter.clearItems();
                setupList();
                registerMenuListener();
                loadCurrentPage();
            }
        });

        // Listen search icon
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String search = searchEdit.getText().toString().trim();
                // An empty search clears searchText and loads page 1 again without it, so the
                // pages that follow match the rows shown.
                if (search.equals("")) {
                    searchText = "";
                    pageNumber = 1;
                    lastPageReached = false;
                    adapter.clearItems();
                    setupList();
                    loadCurrentPage();
                } else {
                    // searchText is assigned before loadCurrentPage reads it, so the first request
                    // already carries the new filter.
                    pageNumber = 1;
                    lastPageReached = false;
                    adapter.clearItems();
                    setupList();
                    searchText = search;
                    progressHelper.detach(getActivity());
                    registerMenuListener();
                    loadCurrentPage();
                }
            }
        });

        // Listen enter key pressed
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // Accepts a hardware Enter key event or the IME Done or Search action; the second
                // parameter holds the IME action id. Returning true consumes the action, while any
                // other action is passed on by returning false.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || keyCode == EditorInfo.IME_ACTION_DONE || keyCode == EditorInfo.IME_ACTION_SEARCH) {
                    String search = searchEdit.getText().toString().trim();
                    if (search.equals("")) {
                        searchText = "";
                        pageNumber = 1;
                        lastPageReached = false;
                        adapter.clearItems();
                        setupList();
                        loadCurrentPage();
                    } else {
                        pageNumber = 1;
                        lastPageReached = false;
                        adapter.clearItems();
                        setupList();
                        searchText = search;
                        progressHelper.detach(getActivity());
                        registerMenuListener();
                        loadCurrentPage();
                    }
                    return true;
                }
                return false;
            }
        });

        // The adapter must exist before the first load, because the response handler writes into
        // it.
        setupList();
        registerMenuListener();
        loadCurrentPage();

        // Fetch invoice info
        if (isNotification) {
            pdfLayout.setVisibility(View.GONE);
            loadInvoiceInfo(invoiceId, userPrefs.getStoreId());
        }

        return view;
    }

    /**
     * Each call replaces both items and the adapter. The adapter starts from its own empty list,
     * and a new layout manager and scroll listener are attached to the RecyclerView.
     */
    private void setupList() {
        items = new ArrayList<>();
        adapter = new InvoiceDetailAdapter(getContext(), new ArrayList<>());
        adapter.setOnRowClickListener(new InvoiceDetailAdapter.InvoiceDetailClickListener() {
            @Override
            public void onRowClick(int position, View view) {
                // If a ProductDetailFragment already fills nav_frame it is replaced. Otherwise the
                // detail is added to the container, so this fragment stays underneath it.
                Fragment currentFragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
                Fragment newFragment = new ProductDetailFragment();
                Bundle bundle = new Bundle();
                // The value sent as view_product_copy_id comes from getProductId at the clicked
                // position.
                String productCopyId = adapter.getProductId(position);
                String storeId = MenuActivity.shopId;
                bundle.putString("view_product_copy_id", productCopyId);
                bundle.putString("view_store_id", storeId);
                bundle.putInt("frame", R.id.nav_frame);
                bundle.putString("section", "product_detail");
                newFragment.setArguments(bundle);
                if (currentFragment instanceof ProductDetailFragment) {
                    navigator.replaceFragment(newFragment);
                } else {
                    navigator.addFragmentToContainer(newFragment, R.id.nav_frame);
                }
            }

            @Override
            public void onRowLongClick(int position, View view) {

            }
        });
        // A vertical, non-reversed list built on the application context.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // isLoading is set before the request so the listener sees a load in progress.
                // pageNumber is raised before loadCurrentPage reads it; for example, after page 1
                // this sends "pagenumber" = "2".
                isLoading = true;
                pageNumber = pageNumber + 1;
                loadCurrentPage();
            }

            // Both overrides expose this fragment's paging fields to the scroll listener.
            @Override
            public boolean isLastPage() {
                return lastPageReached;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
    }

    private void loadCurrentPage() {
        // The single point where the paging fields become request parameters: integers become
        // strings, and the current searchText is read at call time.
        loadInvoiceItems(invoiceId, String.valueOf(pageNumber), String.valueOf(pageSize), searchText);
    }

    @Override
    public void onResume() {
        // Looks up whatever fragment currently fills nav_frame. If it is an InvoicesFragment or a
        // YourOrderFragment, that fragment re-registers its own menu listener.
        Fragment currentFragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (currentFragment instanceof InvoicesFragment) {
            ((InvoicesFragment) currentFragment).attachMenuListener();
        } else if (currentFragment instanceof YourOrderFragment) {
            ((YourOrderFragment) currentFragment).registerMenuListener();
        }
        super.onResume();
    }

    private void goBack() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        navigator.removeFragment(this);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 1 with the current searchText. Unlike the search paths, it
        // keeps the existing adapter and does not call setupList.
        pageNumber = 1;
        lastPageReached = false;
        adapter.clearItems();
        loadCurrentPage();
    }

    public void registerMenuListener() {
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts one of three
     * flows and returns false: a rationale dialog, a system request, or a dialog that leads to the
     * app settings screen.
     */
    private boolean hasStoragePermission() {
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        boolean status = false;

        if (ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system suggests a rationale, so the dialog explains why first and asks again
            // only if the user taps yes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {

                //Show Dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(getResources().getString(R.string.access_permission_title));
                alertDialogBuilder.setMessage(getResources().getString(R.string.access_permission_pdf));
                alertDialogBuilder.setPositiveButton(
                        getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 100);
                            }
                        }
                );

                alertDialogBuilder.setNegativeButton(
                        getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );

                alertDialogBuilder.show();
            } else {
                // A false flag means no request has been made yet, so the system dialog is shown.
                // A true flag with no rationale means a request was made and denied, so only the
                // settings screen can grant it.
                if (!permissionPrefs.getBoolean(WRITE_EXTERNAL_STORAGE, false)) {
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    //Show Dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.access_permission_title));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.access_permission_pdf));
                    alertDialogBuilder.setPositiveButton(
                            getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    // Opens this app's details page in system settings, identified
                                    // by a package URI built from the package name.
                                    Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    permissionIntent.setData(uri);
                                    startActivityForResult(permissionIntent, 101);
                                    Toast.makeText(getContext(), getResources().getString(R.string.do_permission), Toast.LENGTH_LONG).show();
                                }
                            }
                    );

                    alertDialogBuilder.setNegativeButton(
                            getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    );

                    alertDialogBuilder.show();
                }
            }

            // Written after every non-granted check, so the next check treats the permission as
            // already requested.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(WRITE_EXTERNAL_STORAGE, true);
            editor.apply();
        } else {
            status = true;
        }

        return status;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 100, the code used by every permission request in this
        // fragment. A grant does nothing here, so the user taps the create button again to make
        // the PDF.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {

                // A denial reruns the same choice as hasStoragePermission: explain and ask again,
                // request again, or send the user to settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                    //Show Dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.access_permission_title));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.access_permission_pdf));
                    alertDialogBuilder.setPositiveButton(
                            getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 100);
                                }
                            }
                    );

                    alertDialogBuilder.setNegativeButton(
                            getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    );

                    alertDialogBuilder.show();
                } else {
                    // permissionPrefs was assigned by hasStoragePermission, which runs before any
                    // code 100 request from this fragment, and its flag was set true there.
                    if (!permissionPrefs.getBoolean(WRITE_EXTERNAL_STORAGE, false)) {
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 100);
                    } else {
                        //Show Dialog.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                        alertDialogBuilder.setTitle(getResources().getString(R.string.access_permission_title));
                        alertDialogBuilder.setMessage(getResources().getString(R.string.access_permission_pdf));
                        alertDialogBuilder.setPositiveButton(
                                getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                        Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        permissionIntent.setData(uri);
                                        startActivityForResult(permissionIntent, 101);
                                        Toast.makeText(getContext(), getResources().getString(R.string.do_permission), Toast.LENGTH_LONG).show();
                                    }
                                }
                        );

                        alertDialogBuilder.setNegativeButton(
                                getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        );

                        alertDialogBuilder.show();
                    }
                }
            }
        }
    }

    /**
     * Posts invoice_id and store_id. Only a response with success equal to 1 updates the header
     * fields and shows the PDF controls; an error or a JSON failure leaves both as they were.
     */
    public void loadInvoiceInfo(String invoiceId, String storeId) {
        Request<String> requestInfo = new StringRequest(Request.Method.POST, invoiceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Get response
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("success") == 1) {
                        String invoiceRowId = jsonObject.getString("m_row_id");
                        invoiceDate = jsonObject.getString("m_invoice_date");
                        invoiceCount = jsonObject.getString("m_invoice_count");
                        orderId = jsonObject.getString("m_order_id");
                        invoiceDateText.setText(invoiceDate);
                        invoiceCountText.setText(invoiceCount);
                        // The header shows the invoice id that was passed in, not a value from the
                        // response.
                        invoiceIdText.setText(invoiceId);
                        orderIdText.setText(orderId);
                        pdfLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ex) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> parameters = new HashMap<>();
                parameters.put("invoice_id", invoiceId);
                parameters.put("store_id", storeId);
                return parameters;
            }
        };
        // 20000 ms timeout, one retry and the default backoff multiplier, the same policy as the
        // other two requests.
        requestInfo.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with this fragment lets the queue cancel this fragment's requests by tag.
        requestInfo.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(requestInfo);
    }


    /**
     * The parameters shadow the fields of the same names, so getParams sends these strings. The
     * response handler reads the paging fields through CategoryFragment.this.
     */
    public void loadInvoiceItems(String invoiceId, String pageNumber, String itemCount, String searchText) {
        // A new request hides any error block left from the previous failure.
        connectionBlock.setVisibility(View.GONE);
        // The refresh spinner is shown only for page 1; later pages load behind the addEditRow
        // row.
        if (pageNumber.equals("1")) {
            swipeRefresh.setRefreshing(true);
        }

        Request<String> requestItems = new StringRequest(Request.Method.POST, invoiceDetailUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Get response
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("success") == 1) {
                        // The "page" field holds the total page count and is parsed into
                        // totalPages.
                        String page = jsonObject.getString("page");
                        String subTotal = jsonObject.getString("sub_total");
                        String discount = jsonObject.getString("discount");
                        String totalAmount = jsonObject.getString("total_amount");
                        totalPages = Integer.parseInt(page);

                        InvoiceItem item;
                        // The scratch list is cleared and filled with this page's rows; add(i,
                        // item) at the running index appends them in response order.
                        items.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("reserves");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String invoiceRowId = object.getString("m_row_id");
                            String productId = object.getString("m_product_id");
                            String productName = object.getString("m_product_title");
                            String productImage = object.getString("m_product_image");
                            String productPrice = object.getString("m_product_price");
                            String productQty = object.getString("m_product_qty");
                            String productTotal = object.getString("m_product_total_amount");
                            String productExplain = object.getString("m_invoice_explain");
                            item = new InvoiceItem(invoiceRowId, invoiceId, productId, productName, productImage,
                                    productPrice, productQty, productTotal, productExplain);
                            items.add(i, item);
                        }

                        // On any page after the first, the row added after the previous page is
                        // removed first, so that row always stays at the end of the list.
                        if (CategoryFragment.this.pageNumber != 1) {
                            adapter.removeEditRow();
                        }
                        adapter.addItems(items);
                        swipeRefresh.setRefreshing(false);
                        // For example, with totalPages 3, page 2 gets a new addEditRow row and
                        // page 3 gets the summary. With totalPages 1 or 0, page 1 gets the summary
                        // at once and paging stops.
                        if (CategoryFragment.this.pageNumber < totalPages) {
                            adapter.addEditRow();
                        } else {
                            lastPageReached = true;
                            // A fresh one-element list, so this second addItems call adds only the
                            // summary row.
                            items = new ArrayList<>();
                            InvoiceSummary invoiceSummary = new InvoiceSummary(invoiceId, subTotal, discount, totalAmount);
                            items.add(invoiceSummary);
                            adapter.addItems(items);
                        }

                        isLoading = false;
                        // The count includes the summary and addEditRow rows. The empty view shows
                        // only when the adapter holds no rows at all.
                        if (adapter.getItemCount() < 1) {
                            nothingLayout.setVisibility(View.VISIBLE);
                        } else {
                            nothingLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // success is not 1: the spinner stops and the retry block shows. The retry
                        // listener reloads the current pageNumber, so the same page is requested
                        // again.
                        Toast.makeText(getContext(), "else", Toast.LENGTH_SHORT).show();
                        swipeRefresh.setRefreshing(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadCurrentPage();
                            }
                        });
                    }

                } catch (JSONException ex) {
                    // A JSON failure is handled like a server failure: the error block shows and
                    // retry requests the same page again.
                    Toast.makeText(getContext(), "ex" + ex, Toast.LENGTH_SHORT).show();
                    swipeRefresh.setRefreshing(false);
                    connectionBlock.setVisibility(View.VISIBLE);
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadCurrentPage();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error also shows the retry block; its listener is set again on
                // each failure.
                Toast.makeText(getContext(), "error" + error, Toast.LENGTH_SHORT).show();
                swipeRefresh.setRefreshing(false);
                connectionBlock.setVisibility(View.VISIBLE);
                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadCurrentPage();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The values captured from the method parameters are sent as form fields.
                final Map<String, String> parameters = new HashMap<>();
                parameters.put("invoice_id", invoiceId);
                parameters.put("pagenumber", pageNumber);
                parameters.put("itemcount", itemCount);
                parameters.put("search_text", searchText);
                return parameters;
            }
        };
        requestItems.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestItems.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(requestItems);
    }


    /**
     * Shows a spinner the user cannot cancel, fetches all rows of the invoice, and writes them
     * with a summary row into a PDF. Every branch of both listeners dismisses the spinner.
     */
    public void generatePdf(String invoiceId) {
        progressDialog.setMessage(getResources().getString(R.string.progress_message_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Fetch invoice details for the PDF
        Request<String> request = new StringRequest(Request.Method.POST, pdfDetailUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Get server response
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("success") == 1) {
                                InvoiceItem item = null;
                                InvoiceSummary invoiceSummary = null;
                                String subTotal = jsonObject.getString("sub_total");
                                String discount = jsonObject.getString("discount");
                                String totalAmount = jsonObject.getString("total_amount");
                                // This local list shadows the field, so building the PDF leaves
                                // the paging list untouched.
                                List<Object> items = new ArrayList<>();
                                JSONArray jsonArray = jsonObject.getJSONArray("reserves");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String invoiceRowId = object.getString("m_row_id");
                                    String productId = object.getString("m_product_id");
                                    String productName = object.getString("m_product_title");
                                    String productImage = object.getString("m_product_image");
                                    String productPrice = object.getString("m_product_price");
                                    String productQty = object.getString("m_product_qty");
                                    String productTotal = object.getString("m_product_total_amount");
                                    String productExplain = object.getString("m_invoice_explain");
                                    item = new InvoiceItem(invoiceRowId, invoiceId, productId, productName, productImage,
                                            productPrice, productQty, productTotal, productExplain);
                                    items.add(i, item);
                                }
                                // The summary always follows the product rows, so it is the last
                                // element passed to writeInvoice.
                                invoiceSummary = new InvoiceSummary(invoiceId, subTotal, discount, totalAmount);
                                items.add(invoiceSummary);
                                String timeStamp = new SimpleDateFormat("dd_MM_yyyy_hh_mm_ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                                // The file name comes only from the title the user typed. The same
                                // title gives the same path in the PDF directory.
                                String fileName = pdfName + ".pdf";
                                PdfCreator pdfCreator = new PdfCreator();
                                // The header values come from the fields, which hold either the
                                // argument values or the ones loaded by loadInvoiceInfo, and the
                                // store name comes from UserPrefs.
                                pdfCreator.writeInvoice(PdfPaths.getPdfDirectory(getContext()) + fileName, getContext(), CategoryFragment.this.invoiceId, userPrefs.getStoreName(), invoiceCount, invoiceDate, orderId, items);
                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> parameters = new HashMap<>();
                // Only invoice_id is sent, with no page or search fields, so the PDF request
                // ignores the list's paging and search filter.
                parameters.put("invoice_id", invoiceId);
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);
    }


}
