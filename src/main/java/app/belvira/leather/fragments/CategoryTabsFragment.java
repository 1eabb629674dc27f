/*
 * Hosts a tabbed pager for drilling down a category hierarchy: a fixed first page, a second page
 * added once a header is picked, and a third added once a main item is picked. Selections arrive
 * through the SelectionListener installed in setupViewPager. Its position string decides whether
 * pages are rebuilt, the pager just moves, or the chosen ids and names go to navigationListener,
 * sometimes with this fragment removing itself. While shown, the fragment registers as
 * MenuActivity's back-press handler, so back steps to the previous tab. The visible page index is
 * saved to SharedPreferences on pause and restored on resume.
 */
package app.belvira.leather.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.FragmentAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.utils.FragmentNavigator;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

@SuppressWarnings("ALL")
public class CategoryTabsFragment extends Fragment implements OrderActionListener {
    /**
     * Pages in tab order: index 0 is the category page, 1 the header page, 2 the main page.
     */
    private FragmentAdapter pagerAdapter;
    /**
     * Empty string means no header chosen. These fields are set to "" in onCreateView and compared
     * with equals in select, so they need a value before the first selection arrives.
     */
    public String headerId;
    public String headerName;
    public String mainId;
    public String mainName;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    public SelectionListener selectionListener;
    public NavigationListener navigationListener;
    /**
     * Kept in step by the tab-selected listener and read by handleBack to pick the previous tab.
     */
    public int currentTab;
    public String menuKey;
    private FragmentNavigator navigator;
    public CategoryTabsFragment() {
    }

    private void setupViewPager(ViewPager2 viewPager) {

        // Child pages belong to this fragment's child manager and lifecycle, not the activity's.
        pagerAdapter = new FragmentAdapter(getChildFragmentManager(), getLifecycle());

        pagerAdapter.addFragment(new CategoryHeaderFragment(), getResources().getString(R.string.job_category));

        setSelectionListener(new SelectionListener() {
            public void select(String subject, String option, String position) {

                // A selection with an empty subject or option is ignored for every position,
                // including the change_ cases.
                if (!(subject.equals("")) && !(option.equals(""))) {
                    switch (position) {
                        case "header":
                            // The tabs are rebuilt when the id or the name differs from the stored
                            // ones. Otherwise the values are overwritten and the existing second
                            // page is shown again.
                            if (!headerId.equals(subject) || !headerName.equals(option)) {
                                // A new header makes any main choice stale, so it is cleared along
                                // with the third page.
                                mainId = "";
                                mainName = "";

                                // Repeatedly removing index 1 drops every page after the category
                                // page before the new header page is appended.
                                for (int i = 1; i < tabLayout.getTabCount(); i++) {
                                    pagerAdapter.removeFragment(1);
                                }

                                headerId = subject;
                                headerName = option;

                                pagerAdapter.addFragment(new CategoryMainFragment(), option);
                                pagerAdapter.notifyDataSetChanged();
                                // The adapter is set again after the change, and then the new
                                // header page at index 1 is shown.
                                viewPager.setAdapter(pagerAdapter);

                                tabLayout.getTabAt(1).select();
                                viewPager.setCurrentItem(1);
                            } else {
                                headerId = subject;
                                headerName = option;
                                tabLayout.getTabAt(1).select();
                                viewPager.setCurrentItem(1);
                            }
                            break;
                        case "main":
                            if (!mainId.equals(subject) || !mainName.equals(option)) {
                                // Same trimming one level down: only the first two pages survive
                                // before the sub page is appended at index 2.
                                for (int i = 2; i < tabLayout.getTabCount(); i++) {
                                    pagerAdapter.removeFragment(2);
                                }
                                mainId = subject;
                                mainName = option;
                                pagerAdapter.addFragment(new CategorySubFragment(), option);
                                pagerAdapter.notifyDataSetChanged();
                                viewPager.setAdapter(pagerAdapter);
                                tabLayout.getTabAt(2).select();
                                viewPager.setCurrentItem(2);

                            }
                            else{
                                mainId = subject;
                                mainName = option;
                                tabLayout.getTabAt(2).select();
                                viewPager.setCurrentItem(2);

                            }
                            break;
                        // Only the header pair is forwarded, with empty strings for the lower
                        // levels, and this fragment then leaves.
                        case "select_header":
                            navigationListener.navigate(subject,option,"","","","","header");
                            detachAndNavigate();
                            break;
                        case "select_main":
                            navigationListener.navigate(headerId,headerName,subject,option,"","","main");
                            detachAndNavigate();
                            break;
                        // The full three-level path is forwarded, but unlike the other select_
                        // cases this fragment stays in place.
                        case "select_sub":
                            navigationListener.navigate(headerId,headerName,mainId,mainName,subject,option,"sub");
                            break;
                        // Resets to the initial state: only the category page remains, all ids and
                        // names are emptied and tab 0 is shown.
                        case "change_header":
                            for (int i = 1; i < tabLayout.getTabCount(); i++) {
                                pagerAdapter.removeFragment(1);
                            }
                            headerId="";
                            headerName="";
                            mainId = "";
                            mainName = "";
                            pagerAdapter.notifyDataSetChanged();
                            tabLayout.getTabAt(0).select();
                            viewPager.setCurrentItem(0);
                            break;
                        // Drops the main level only and returns to the header page, keeping
                        // headerId and headerName.
                        case "change_main":
                            for (int i = 2; i < tabLayout.getTabCount(); i++) {
                                pagerAdapter.removeFragment(2);
                            }
                            mainId = "";
                            mainName = "";
                            pagerAdapter.notifyDataSetChanged();
                            tabLayout.getTabAt(1).select();
                            viewPager.setCurrentItem(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // At this point the adapter holds only the category page.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Example: on tab 2, back selects tab 1; on tab 0, the back handler is cleared and this
     * fragment is removed.
     */
    private void handleBack() {
        int tab = currentTab;
        if (tab > 0) {
            tab -= 1;
            tabLayout.getTabAt(tab).select();
            viewPager.setCurrentItem(tab);
        } else {
            ((MenuActivity) getActivity()).setBackPressHandler(null);
            navigator.removeFragment(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Assumes the context is a FragmentActivity. If the fragment in nav_frame is a
        // ProductListFragment, it is told to update its toolbar listener before this view goes
        // away.
        androidx.fragment.app.Fragment targetFragment = ((androidx.fragment.app.FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (targetFragment!=null && targetFragment instanceof ProductListFragment) {
            ((ProductListFragment)targetFragment).updateToolbarListener();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously, so the index is stored before the fragment stops.
        SharedPreferences prefs = getContext().getSharedPreferences("name",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("INDEX_KEY_STRING", viewPager.getCurrentItem());
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getContext().getSharedPreferences("name",Context.MODE_PRIVATE);
        // With no stored value the pager opens on the first page.
        viewPager.setCurrentItem(prefs.getInt("INDEX_KEY_STRING", 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_view_category_tabs, container, false);

        viewPager = view.findViewById(R.id.container);
        tabLayout = view.findViewById(R.id.tabs);
        setupViewPager(viewPager);

        // autoRefresh is true, so tabs are rebuilt whenever the adapter changes, and titles read
        // headerName and mainName at that moment. That is why select stores the name before
        // calling notifyDataSetChanged.
        new TabLayoutMediator(tabLayout, viewPager, true,new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0:
                        tab.setText(getResources().getString(R.string.job_category));
                        break;
                    case 1:
                        tab.setText(headerName);
                        break;
                    case 2:
                        tab.setText(mainName);
                        break;
                    default:
                        break;
                }
            }
        }).attach();

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The getColor overload taking a Theme exists only from API 23; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            tabLayout.setTabTextColors(getResources().getColor(R.color.black,getContext().getTheme()), getResources().getColor(R.color.red_500,getContext().getTheme()));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.red_500,getContext().getTheme()));
        } else {
            tabLayout.setTabTextColors(getResources().getColor(R.color.black), getResources().getColor(R.color.red_500));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.red_500));
        }


        // State is initialised after setupViewPager has run; the listener installed there reads
        // these fields only when a selection arrives.
        currentTab=0;
        headerId="";
        mainId="";
        headerName="";
        mainName="";
        // Copied from the static field on MenuActivity at view creation; later changes there are
        // not picked up.
        menuKey= MenuActivity.shopId;
        navigator=new FragmentNavigator(getContext());

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Each selection updates currentTab and registers this fragment again as the
                // back-press handler.
                currentTab= tab.getPosition();
                attachBackHandler();
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }
        });

        // Handler() posts to the current thread's looper; 100 ms after the view is built, the
        // first tab is selected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(0).select();
                viewPager.setCurrentItem(0);
            }
        }, 100);

        // With at most three pages, a limit of 2 keeps all of them alive while swiping between
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        attachBackHandler();

        return view;
    }

    public void setSelectionListener(CategoryTabsFragment.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setNavigationListener(CategoryTabsFragment.NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The back handler is cleared before removal, so MenuActivity stops routing back presses to
     * this fragment.
     */
    public void detachAndNavigate()
    {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        navigator.removeFragment(this);
    }

    /**
     * Makes MenuActivity route back presses to onBackPressed here, which calls handleBack.
     */
    public void attachBackHandler()
    {
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }



    @SuppressWarnings("ALL")
    public interface SelectionListener {
        void select(String subject, String option, String position);
    }

    public interface NavigationListener {
        /**
         * Carries up to three id and name pairs, header then main then sub, with unused levels as
         * "". The last argument names the deepest level: header, main or sub.
         */
        void navigate(String subject, String option,String subject2, String option2,String subject3, String option3,String position);
    }
}
