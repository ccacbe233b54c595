/*
 * Shows the comments and likers of one post in two tabs. The pager can only be built once both the
 * post and the view exist, and these can come in either order. So setPost and onCreateView each
 * call setupViewPager when the other part is already there. Each setup builds a new pager adapter
 * with new CommentFragment and LikersFragment pages and selects the starting tab from fromLike.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The reactions of one post in two tabs, comments first and likers second. It sits in
 * ReactionsActivity's layout and gets its post through setPost, which opens the likers tab when
 * fromLike is true.
 */
public class CommentLikesFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Post post;
    /**
     * Read only in setupViewPager, where true opens the likers tab.
     */
    private boolean fromLike;

    public CommentLikesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View root = inflater.inflate(R.layout.fragment_comment_likes, container, false);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager) root.findViewById(R.id.commentLikesPager);
        // The post may already be set when the view is built later than setPost.
        if (post != null) {
            setupViewPager();
        }
        return root;
    }

    public void setPost(Post post, boolean fromLike) {
        this.post = post;
        this.fromLike = fromLike;
        // The view is null until onCreateView runs. In that case onCreateView builds the pager
        // once the view exists.
        if (viewPager != null) {
            setupViewPager();
        }
    }

    private void setupViewPager() {
        // The child fragment manager makes the two pages belong to this fragment rather than to
        // the activity.
        ReactionsPagerAdapter pagerAdapter = new ReactionsPagerAdapter(getChildFragmentManager());
        pagerAdapter.addPage(CommentFragment.newInstance(post), getString(R.string.comments));
        pagerAdapter.addPage(LikersFragment.newInstance(post), getString(R.string.profile_like));
        viewPager.setAdapter(pagerAdapter);
        // The tab labels come from getPageTitle, so they follow the titles given to addPage.
        tabLayout.setupWithViewPager(viewPager);
        // Index 1 is the likers page because addPage was called for comments first.
        viewPager.setCurrentItem(fromLike ? 1 : 0);
    }

    @Override
    public String getLogTag() {
        return "COMMENT_LIKES_FRAGMENT";
    }

    /**
     * fragments and titles are parallel lists that addPage keeps in step.
     */
    class ReactionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Position n in this list pairs with position n in titles.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ReactionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
