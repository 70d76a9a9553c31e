package com.tortatix.arc.securitytoken.ui.system;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.bind.ScanCodeFragment;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * Basic activity structure of System UI.
 *
 */
public abstract class AbstractActivitySys extends FragmentActivity
        implements SysTitleLayout.OnBackClickListener {

    /**
     * Platform fragment manager, assigned in initFooter. Every tab and page operation goes through
     * it, so initFooter must run before any of them.
     */
    private FragmentManager fragmentManager;
    /**
     * Holds only the transaction being built right now. Each operation overwrites it, and the
     * reattach paths replace it partway through after commitNow.
     */
    private FragmentTransaction transaction;
    private FrameLayout contentLayout;

    // content chunk of System UI.
    protected BaseSystemFragment currentPage;
    /**
     * Stays null until the first showTab or switchTab. switchPage, pushPage, replaceTopPage,
     * removePage and onBackPressed all dereference it without a check.
     */
    protected FragmentSysFooter.TabStack currentTab;

    // footer of System UI.
    private FragmentSysFooter footer;
    /**
     * Armed by the first back press on a single-page tab. A touch or a popped page disarms it, so
     * exiting takes two back presses in a row.
     */
    private boolean backPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the base setContentView because this class's overrides redirect into
        // contentLayout, which is not found until the line after next.
        super.setContentView(R.layout.activity_system);
        initFooter();
        // Must run before a subclass calls setContentView, since the overrides below add into
        // contentLayout.
        initContentLayout();
    }

    private void initFooter() {
        // Creates the footer only once and reuses it if this is called again.
        if (footer == null) {
            footer = (FragmentSysFooter) Fragment.instantiate(getApplicationContext(),
                    FragmentSysFooter.class.getCanonicalName());
        }
        fragmentManager = getFragmentManager();
        // Applies any queued transactions before the footer replacement is queued behind them.
        fragmentManager.executePendingTransactions();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.sys_footer, footer, footer.getClass().getCanonicalName());
        transaction.commit();
    }

    private void initContentLayout() {
        contentLayout = findViewById(R.id.sys_content);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Passing contentLayout as the root attaches the inflated layout inside the content container,
     * so it never replaces the whole activity layout or the footer.
     */
    @Override
    public void setContentView(int layoutResId) {
        getLayoutInflater().inflate(layoutResId, contentLayout);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Subclass views go into the content container, below the same footer.
        contentLayout.addView(view, params);
    }

    /**
     * Shows or hides the footer fragment without removing it. The footer must already have been
     * added by initFooter.
     */
    public final void setFooterVisible(boolean visible) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (visible) {
            transaction.show(footer);
        } else {
            transaction.hide(footer);
        }
        transaction.commit();
    }

    protected final void showTab(FragmentSysFooter.TabStack tabStack, int layoutId) {
        showTab(tabStack, layoutId, null);
    }

    protected final void showTab(FragmentSysFooter.TabStack tabStack,
            int layoutId, Bundle extras) {
        showTab(tabStack, layoutId, extras, false);
    }

    /**
     * Does nothing for an empty tab. Pages of the previous tab are hidden, not removed, so they
     * keep their state. The new tab's top page is shown if already added; otherwise it is added to
     * layoutId, tagged with its class name.
     */
    protected final void showTab(FragmentSysFooter.TabStack tabStack,
            int layoutId, Bundle extras, boolean saveInBackStack) {
        if (tabStack.isEmpty()) {
            return;
        }
        transaction = fragmentManager.beginTransaction();
        // A null currentPage means nothing has been shown yet and currentTab may still be null, so
        // there is nothing to hide.
        if (currentPage != null) {
            // hide all pages of last tab
            for (int i = 0; i < currentTab.size(); i++) {
                transaction.hide(currentTab.getPage(i));
            }
        }

        currentTab = tabStack;

        currentPage = tabStack.peek();
        if (currentPage.isAdded()) {
            transaction.show(currentPage);

            // Detaching and then attaching rebuilds the page's view. From N, commitNow runs the
            // detach at once and the attach goes in a fresh transaction. addToBackStack is applied
            // only to that final transaction, because commitNow rejects one that is on the back
            // stack.
            if (currentPage.shouldReattach()) {
                transaction.detach(currentPage);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    transaction.commitNow();
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.attach(currentPage);
            }
        } else {
            transaction.add(layoutId, currentPage, currentPage.getClass().getCanonicalName());
        }

        if (saveInBackStack) {
            transaction.addToBackStack(null);
        }
        // commit is asynchronous, so currentTab and currentPage already point at the new page
        // before it is actually shown.
        transaction.commit();
    }

    /**
     * Switch the target {@link FragmentSysFooter.TabId},
     * and jump to target page in the target tab.
     *
     * @param tabId the target tab id.
     * @param page  the target page of the tab.
     * @param extras which will be sent to the page fragment.
     * @param saveInBackStack if set true, the transaction will be recorded in back stack.
     */
    public final void switchTab(FragmentSysFooter.TabId tabId,
            Class<? extends BaseSystemFragment> page, Bundle extras, boolean saveInBackStack) {
        // Returns early for an empty tab before any transaction is started.
        FragmentSysFooter.TabStack targetTab = footer.getTab(tabId.getId());
        if (targetTab.isEmpty()) {
            return;
        }
        transaction = fragmentManager.beginTransaction();
        // -1 means the class is not in the target tab.
        int pageIndex = targetTab.indexOfClass(page);
        // Same tab: pages above the target are removed. For example, with 4 pages and pageIndex 1,
        // indices 3 and 2 are removed. With -1 the loop removes every page.
        if (targetTab == currentTab) {
            if (currentPage != null) { // remove the pages on top of
                // the page which should be active.
                for (int i = currentTab.size() - 1; i > pageIndex; i--) {
                    transaction.remove(currentTab.getPage(i));
                }
            }
        } else {
            // Different tab: the previous tab's fragments are removed rather than hidden as in
            // showTab, and the footer selection moves to the target tab.
            if (currentPage != null) {
                // remove all pages of current tab
                for (int i = 0; i < currentTab.size(); i++) {
                    transaction.remove(currentTab.getPage(i));
                }
            }

            selectTab(targetTab.getTabId(), true);
        }

        currentTab = targetTab;
        if (pageIndex != -1) {
            targetTab.removeOthers(page);
            currentPage = targetTab.getPage(pageIndex);// switch to the target page.
            transaction.show(currentPage);
            if (currentPage.shouldReattach()) {
                transaction.detach(currentPage);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    transaction.commitNow();
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.attach(currentPage);
            }
        } else {
            // The class is not in the tab, so the tab restarts with a single new instance. replace
            // clears everything else in sys_content, and this fragment gets no tag.
            targetTab.clear();
            currentPage = (BaseSystemFragment) Fragment.instantiate(getApplicationContext(),
                    page.getCanonicalName());
            targetTab.push(currentPage);
            transaction.replace(R.id.sys_content, currentPage);
        }

        // Runs before commit, so the page gets its extras before it is attached or shown.
        currentPage.onSysAction(this, extras);

        if (saveInBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /**
     * Switch the target page of current tab.
     *
     * @param page  the target page of the tab.
     * @param extras which will be sent to the page fragment.
     * @param saveInBackStack if set true, the transaction will be recorded in back stack.
     */
    public final void switchPage(Class<? extends BaseSystemFragment> page,
            Bundle extras, boolean saveInBackStack) {
        transaction = fragmentManager.beginTransaction();
        // Works only within currentTab, which must already be set.
        int pageIndex = currentTab.indexOfClass(page);
        if (currentPage != null) {
            // remove the pages on top of the target page.
            for (int i = currentTab.size() - 1; i > pageIndex; i--) {
                transaction.remove(currentTab.getPage(i));
            }
        }

        if (pageIndex != -1) {
            currentTab.removeAbove(page);

            currentPage = currentTab.getPage(pageIndex);
            transaction.show(currentPage);

            if (currentPage.shouldReattach()) {
                transaction.detach(currentPage);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    transaction.commitNow();
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.attach(currentPage);
            }
            currentPage.onSysAction(this, extras);
        } else {
            // Not found: the stack restarts with one new page, and the loop above has already
            // removed the old fragments.
            currentTab.clear();
            BaseSystemFragment fragment = (BaseSystemFragment) Fragment
                    .instantiate(getApplicationContext(), page.getCanonicalName());
            currentTab.push(fragment);
            currentPage = fragment;
            currentPage.onSysAction(this, extras);
            transaction.add(R.id.sys_content, currentPage, currentPage.getClass().getCanonicalName());
        }

        if (saveInBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /**
     * Show a page fragment, which will be added to the current tab and on the top of all pages.
     *
     * @param pageClass
     *         {@link Class} to show the new page.
     */
    public final void showPage(Class<? extends BaseSystemFragment> pageClass) {
        // pushPage pushes the new page above the current one, so back
        // returns to it.
        pushPage(pageClass, R.id.sys_content, null);
    }

    /**
     * Replace the target page.
     *
     * @param targetFragment
     *         old {@link Fragment} to hide.
     * @param pageClass
     *         {@link Class} to show the new page
     * @param extras
     *         the argument which will be supplied to the fragment.
     */
    public final void replacePage(Fragment targetFragment, Class<? extends BaseSystemFragment> pageClass,
                                Bundle extras) {
        replacePage(targetFragment, pageClass, R.id.sys_content, extras , false);
    }

    /**
     * Replace the target page.
     *
     * @param targetFragment
     *         old {@link Fragment} to hide.
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     * @param extras
     *         the argument which will be supplied to the fragment.
     * @param saveInBackStack
     *         if set true, the transaction will be recorded in back stack.
     */
    protected final void replacePage(Fragment targetFragment, Class<? extends BaseSystemFragment> pageClass,
                                   int resId, Bundle extras, boolean saveInBackStack) {

        // isSingleTop is an instance method, so the page is created before the check. If the check
        // returns, that instance is discarded.
        BaseSystemFragment fragment = (BaseSystemFragment) Fragment.instantiate(getApplicationContext(),pageClass.getCanonicalName());
        // The single-top test compares canonical class names with currentPage, which must be
        // non-null.
        if (fragment.isSingleTop() &&
                currentPage.getClass().getCanonicalName().equals(pageClass.getCanonicalName())) {

            return;
        }

        // hide does not change a fragment's lifecycle state, so the outgoing page is paused by
        // hand.
        if (currentPage.isShowing()) {
            currentPage.onPause();
        }

        currentTab.push(fragment);

        transaction = fragmentManager.beginTransaction();
        currentPage = fragment;

        currentPage.onSysAction(this, extras);

        // targetFragment is hidden, not removed, so it can be shown again when the new page is
        // popped.
        transaction.hide(targetFragment);

        transaction.add(resId, currentPage, currentPage.getClass().getCanonicalName());

        if (saveInBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Show a page fragment, which will be added to the current tab and on the top of all pages.
     *
     * @param pageClass
     *         {@link Class} to show the new page.
     * @param extras
     *         the argument which will be supplied to the fragment.
     */
    public final void showPage(Class<? extends BaseSystemFragment> pageClass, Bundle extras) {
        pushPage(pageClass, R.id.sys_content, extras);
    }

    /**
     * Show a page fragment, which will be added to the current tab and on the top of all pages.
     *
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     */
    private final void pushPage(Class<? extends BaseSystemFragment> pageClass, int resId) {
        pushPage(pageClass, resId, null);
    }

    /**
     * Show a page fragment, which will be added to the current tab and on the top of all pages.
     *
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     * @param extras
     *         the argument which will be supplied to the fragment.
     */
    private final void pushPage(Class<? extends BaseSystemFragment> pageClass, int resId,
            Bundle extras) {
        pushPage(pageClass, resId, extras, false);
    }

    /**
     * Show a page fragment, which will be added to the current tab and on the top of all pages.
     *
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     * @param extras
     *         the argument which will be supplied to the fragment.
     * @param saveInBackStack
     *         if set true, the transaction will be recorded in back stack.
     */
    protected final void pushPage(Class<? extends BaseSystemFragment> pageClass,
            int resId, Bundle extras, boolean saveInBackStack) {

        BaseSystemFragment fragment = (BaseSystemFragment) Fragment
                .instantiate(getApplicationContext(), pageClass.getCanonicalName());
        // Same single-top rule as replacePage. Here the new page is added above the current one,
        // and nothing is hidden or removed.
        if (fragment.isSingleTop() &&
                currentPage.getClass().getCanonicalName().equals(pageClass.getCanonicalName())) {

            return;
        }

        if (currentPage.isShowing()) {
            currentPage.onPause();
        }

        currentTab.push(fragment);

        transaction = fragmentManager.beginTransaction();
        currentPage = fragment;
        currentPage.onSysAction(this, extras);
        transaction.add(resId, currentPage, currentPage.getClass().getCanonicalName());

        if (saveInBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Replace fragment. All the fragments
     * placed on the top of target fragment will be updated.
     *
     * @param fragmentClass
     *         {@link Class} of target fragment.
     * @param containerId
     *         container for the target fragment.
     */
    public final void replaceFragment(Class<? extends Fragment> fragmentClass, int containerId) {
        replaceFragment(fragmentClass, containerId, null);
    }

    /**
     * Replace fragment. All the fragments
     * placed on the top of target fragment will be updated.
     *
     * @param fragmentClass
     *         {@link Class} of target fragment.
     * @param containerId
     *         container for the target fragment.
     * @param extras
     *         the arguments to supply to the Fragment object.
     */
    protected final void replaceFragment(Class<? extends Fragment> fragmentClass,
                                      int containerId,
                                      Bundle extras) {
        replaceFragment(fragmentClass, containerId, extras, false);
    }

    /**
     * Replace fragment. All the fragments
     * placed on the top of target fragment will be updated.
     *
     * @param fragmentClass
     *         {@link Class} of target fragment.
     * @param containerId
     *         container for the target fragment.
     * @param extras
     *         the arguments to supply to the Fragment object.
     * @param saveInBackStack
     *         if set true, the transaction will be recorded in back stack.
     */
    protected final void replaceFragment(Class<? extends Fragment> fragmentClass,
                                         int containerId,
                                         Bundle extras,
                                         boolean saveInBackStack) {

        transaction = fragmentManager.beginTransaction();

        Fragment fragment = Fragment.instantiate(getApplicationContext(),
                fragmentClass.getCanonicalName(), extras);

        transaction.replace(containerId, fragment);

        if (saveInBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Select the target tab; with silent true the activity is not told.
     *
     * @param id identifier of {@link FragmentSysFooter.TabId}.
     * @param silent true: the activity is not told.
     */
    public final void selectTab(FragmentSysFooter.TabId id, boolean silent) {
        footer.selectTab(id, silent);
    }

    /**
     * Switch tab of System UI.
     *
     * @param tabId
     *         the target tab id.
     */
    public final void switchToTab(FragmentSysFooter.TabId tabId) {
        FragmentSysFooter.TabStack tabStack = footer.getTab(tabId.getId());
        showTab(tabStack, R.id.sys_content);
    }

    /**
     * Show a page fragment in place of the top page of the current tab.
     *
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     */
    public final void replaceTopPage(Class<? extends BaseSystemFragment> pageClass, int resId) {
        replaceTopPage(pageClass, resId, null);
    }

    /**
     * Show a page fragment in place of the top page of the current tab.
     *
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     * @param extras
     *         the argument which will be supplied to the fragment.
     */
    public final void replaceTopPage(Class<? extends BaseSystemFragment> pageClass,
            int resId, Bundle extras) {
        replaceTopPage(pageClass, resId, extras, false);
    }

    /**
     * Show a page fragment in place of the top page of the current tab.
     *
     * @param pageClass
     *         {@link Class} to show the new page
     * @param resId
     *         the identifier of the resource, which must
     *         already exist in the XML layout filed.
     * @param extras
     *         the argument which will be supplied to the fragment.
     * @param saveInBackStack
     *         if set true, the transaction will be recorded in back stack.
     */
    protected final void replaceTopPage(Class<? extends BaseSystemFragment> pageClass,
            int resId, Bundle extras, boolean saveInBackStack) {

        // Extras go in as fragment arguments here, whereas pushPage delivers them through
        // onSysAction.
        BaseSystemFragment fragment  = (BaseSystemFragment) Fragment.instantiate(getApplicationContext(), pageClass.getCanonicalName(), extras);
        // Compares simple class names, so a class with the same simple name as the current page is
        // never added.
        if ( pageClass != null && currentPage != null && pageClass.getSimpleName().equals( currentPage.getClass().getSimpleName()) ) return ; // avoid adding the same page twice

        transaction = fragmentManager.beginTransaction();
        currentPage = fragment;
        transaction.add(resId, currentPage, currentPage.getClass().getCanonicalName());
        // Swaps the top of the stack. For example, [A, B] plus C becomes [A, C]; an empty stack
        // becomes [C].
        if(currentTab.size()>0)transaction.remove(currentTab.pop());
        currentTab.push(currentPage);
        if (saveInBackStack) {
            transaction.addToBackStack(null);

        }
        transaction.commit();
    }

    /**
     * Detach and attach in a single transaction rebuild the page's view in place.
     */
    public final void reattachPage(BaseSystemFragment page) {

        transaction = fragmentManager.beginTransaction();

        transaction.detach(page);
        transaction.attach(page);

        transaction.commit();
    }

    /**
     * Remove the target page of current tab.
     *
     * @param page
     *         the page to remove
     */
    public final void removePage(BaseSystemFragment page)
    {
        // Removes the fragment and its stack entry; currentPage is left unchanged.
        transaction=fragmentManager.beginTransaction();
        transaction.remove(page);
        transaction.commit();
        currentTab.remove(page)	;

    }

    /**
     * Is the target tab activated?
     *
     * @param id identifier of {@link FragmentSysFooter.TabId}.
     * @return true if the target tab is activated; false otherwise.
     */
    protected final boolean isCurrentTab(FragmentSysFooter.TabId id) {
        FragmentSysFooter.TabStack tabStack = footer.getTab(id);
        // Identity comparison: true only when currentTab is the same stack object the footer
        // returns for that id.
        return currentTab == tabStack;
    }

    /**
     * Get the activated tab.
     *
     * @return activated tab.
     */
    public final FragmentSysFooter.TabId getCurrentTab() {
        return currentTab.getTabId();
    }

    /**
     * Get footer which controls the tabs.
     *
     * @return footer of System UI.
     */
    public FragmentSysFooter getFooter() {
        return footer;
    }

    /**
     * Without the super call no fragment state is saved, so the tab stacks are not restored after
     * the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public final void onBackPressed() {
        // With more than one page, back pops a page. On the last page, back only warns first and
        // exits on a second consecutive press.
        if (currentTab.size() > 1) {
            popCurrentPage();
        } else {
            if (!backPressedOnce) {
                ToastUtils.showShortToast(this, getString(R.string.pressOneMoreToExitTips));
                backPressedOnce = true;
            } else {
                // The analytics agent is notified first, because the process is killed on the next
                // line.
                MobclickAgent.onKillProcess(getApplicationContext());
                currentPage = null;
                android.os.Process.killProcess(android.os.Process.myPid());
                super.onBackPressed();
           }
        }
    }

    /**
     * Always keeps the tab's last page; never exits.
     */
    public void popPageIfNeeded() {
        if (currentTab.size() > 1) {
            popCurrentPage();
        }
    }

    private void popCurrentPage() {
        // ensure the top page alive.
        if (!currentTab.peek().canBackPressed()) {
            return;
        }
        currentPage = currentTab.pop();
        backPressedOnce = false;

        transaction = fragmentManager.beginTransaction();
        // The popped page's extras are read before it is removed, then handed to the page that
        // becomes visible.
        Bundle extras = currentPage.getSysExtras();
        transaction.remove(currentPage);

        // show the new top page of current tab.
        if (!currentTab.isEmpty()) {
            if (currentPage instanceof ScanCodeFragment) {
                // extras must be non-null here. true requires TokenFragment below and false
                // requires TempTokenFragment; otherwise the page below is swapped for a new
                // instance of the other class.
                boolean hasTempAccount = extras.getBoolean("key_is_has_bind_account");
                currentPage = currentTab.peek();
                if ((hasTempAccount && currentPage instanceof TempTokenFragment)
                        || (!hasTempAccount && currentPage instanceof TokenFragment)) {
                    // the page below does not match the bind state, replace it
                    currentPage = currentTab.pop();
                    transaction.remove(currentPage);
                    BaseSystemFragment fragment = (BaseSystemFragment) Fragment
                            .instantiate(getApplicationContext(),hasTempAccount ?
                                    TokenFragment.class.getCanonicalName() :
                                    TempTokenFragment.class.getCanonicalName());
                    if (currentPage.isShowing()) {
                        currentPage.onPause();
                    }
                    currentTab.push(fragment);
                    currentPage = fragment;
                    currentPage.onSysAction(this, extras);
                    transaction.add(R.id.sys_content, currentPage, currentPage.getClass()
                            .getCanonicalName());
                } else {
                    // Pages that need a token get their view rebuilt with the same detach and
                    // commitNow sequence as showTab.
                    if (currentPage.isTokenRequired()) {
                        transaction.detach(currentPage);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            transaction.commitNow();
                            transaction = fragmentManager.beginTransaction();
                        }
                        transaction.attach(currentPage);
                    }

                    currentPage.onSysAction(this, extras);
                    transaction.show(currentPage);
                }
            } else {
                currentPage = currentTab.peek();
                if (currentPage.isTokenRequired()) {
                    transaction.detach(currentPage);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        transaction.commitNow();
                        transaction = fragmentManager.beginTransaction();
                    }
                    transaction.attach(currentPage);
                }
                currentPage.onSysAction(this, extras);
                transaction.show(currentPage);
            }
        }

        transaction.commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch disarms the double-back exit.
        backPressedOnce = false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackClick() {
        // The title bar back button pops pages but never leaves the app.
        popPageIfNeeded();
    }

    public BaseSystemFragment getCurrentPage() {
        return currentPage;
    }
}
