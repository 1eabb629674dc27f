package app.belvira.leather.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager shows the fragment instances in the order addFragment received them.
 */
public class FragmentAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private FragmentManager fragmentManager ;

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragmentManager=fragmentManager;
    }

    /**
     * An item id is its fragment's identity hash, not its position, so after removeFragment a later
     * fragment is not taken for the removed one that held its position before.
     */
    @Override
    public long getItemId(int position) {
        return fragments.get(position).hashCode();
    }

    /**
     * Appends at the end. The fragment's position is its insertion index.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
    }

    @Override
    public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull List<Object> payloads) {
        // FragmentStateAdapter tags its fragments with "f" + item id
        String fragmentTag = "f" + holder.getItemId();
        fragmentManager.findFragmentByTag(fragmentTag);

        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public boolean containsItem(long itemId) {
        for (Fragment fragment : fragments) {
            if (fragment.hashCode() == itemId) return true;
        }
        return false;
    }


    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Later fragments shift down one position. No change notification is sent here.
     */
    public void removeFragment(int position) {
        fragments.remove(position);
    }
}
