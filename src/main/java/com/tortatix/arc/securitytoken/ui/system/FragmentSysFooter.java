/*
 * Footer with three radio buttons that switches between the token, account and setting tabs, each
 * a stack of pages. When the view is created it builds the root page of each tab and wraps each in
 * a one-page TabStack keyed by its button id. It then binds the buttons and clicks the token
 * button. A checked button sets the current tab and, unless checks are silenced, tells the hosting
 * ActivityMain through onTabSelected. selectTab lets other code switch tabs, optionally without
 * that notice.
 */
package com.tortatix.arc.securitytoken.ui.system;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.account.BindAccountFragment;
import com.tortatix.arc.securitytoken.ui.setting.SettingFragment;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FragmentSysFooter extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Maps each button id (TabId.getId) to its tab stack, so a checked button finds its tab
     * directly.
     */
    private Map<Integer, TabStack<? extends BaseSystemFragment>> tabs = new HashMap<Integer, TabStack<? extends BaseSystemFragment>>(
            4);

    private RadioButton tokenButton;
    private RadioButton accountButton;
    private RadioButton settingButton;

    private TabStack<BaseSystemFragment> tokenTab;
    private TabStack<BaseSystemFragment> accountTab;
    private TabStack<BaseSystemFragment> settingTab;
    private BaseSystemFragment tokenFragment;
    private BaseSystemFragment settingFragment;
    private BaseSystemFragment accountFragment;
    private TabStack<? extends BaseSystemFragment> currentTab;
    /**
     * True only inside a silent selectTab call, where the check listener updates currentTab but
     * does not notify the activity.
     */
    private boolean ignoreChecks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_systemfooter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: tabs need the root fragments, and binding clicks the token button, whose
        // listener looks up a tab in the map.
        createFragments();
        createTabs();
        bindButtons(view);
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        if (isChecked) {
            currentTab = getTab(btn.getId());
            // A silent selection skips both the notice and the host check; a non-silent one in any
            // other host throws.
            if (getActivity() instanceof ActivityMain && !ignoreChecks) {
                ((ActivityMain) getActivity()).onTabSelected(currentTab);
            } else if (!ignoreChecks) {
                throw new RuntimeException("It's not MainActivity,Error!!");
            }
        }
    }

    private void createFragments() {
        // Null checks keep existing instances if the view is created again. The token root is
        // TempTokenFragment while the first-temp-token preference holds, TokenFragment otherwise.
        if (tokenFragment == null) {

            if (AppPreferences.isFirstTempToken(getActivity())) {
                tokenFragment = (BaseSystemFragment) Fragment.instantiate(
                        getActivity(), TempTokenFragment.class.getCanonicalName());
            } else {
                tokenFragment = (BaseSystemFragment) Fragment.instantiate(
                        getActivity(), TokenFragment.class.getCanonicalName());
            }

        }

        if (accountFragment == null) {
            accountFragment = (BaseSystemFragment) Fragment.instantiate(
                    getActivity(), BindAccountFragment.class.getCanonicalName());
        }

        if (settingFragment == null) {
            settingFragment = (BaseSystemFragment) Fragment.instantiate(
                    getActivity(), SettingFragment.class.getCanonicalName());
        }
    }

    /**
     * Each call builds new stacks holding only the root page, replacing any earlier stacks in the
     * map under the same keys.
     */
    private void createTabs() {
        tokenTab = new TabStack<BaseSystemFragment>(TabId.TokenFragment);
        tokenTab.push(tokenFragment);
        accountTab = new TabStack<BaseSystemFragment>(TabId.AccountFragment);
        accountTab.push(accountFragment);
        settingTab = new TabStack<BaseSystemFragment>(TabId.SettingFragment);
        settingTab.push(settingFragment);

        tabs.put(tokenTab.getTabId().getId(), tokenTab);
        tabs.put(accountTab.getTabId().getId(), accountTab);
        tabs.put(settingTab.getTabId().getId(), settingTab);
    }

    private void bindButtons(View view) {
        tokenButton = (RadioButton) view.findViewById(R.id.token_btn);
        tokenButton.setOnCheckedChangeListener(this);
        accountButton = (RadioButton) view.findViewById(R.id.account_btn);
        accountButton.setOnCheckedChangeListener(this);
        settingButton = (RadioButton) view.findViewById(R.id.setting_btn);
        settingButton.setOnCheckedChangeListener(this);

        // Checks the token button, which fires onCheckedChanged and selects the token tab on first
        // show. A click on an already checked radio button does not fire the listener.
        tokenButton.performClick();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides or shows the activity's footer container along with this fragment.
        if (hidden) {
            getActivity().findViewById(R.id.sys_footer).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.sys_footer).setVisibility(View.VISIBLE);
        }

    }

    TabStack getTab(TabId tabId) {
        return getTab(tabId.getId());
    }

    TabStack getTab(int tabId) {
        return tabs.get(tabId);
    }

    /**
     * The listener runs synchronously inside performClick, so setting the flag before and clearing
     * it after silences just this selection. If the tab is already current, no callback happens.
     */
    void selectTab(TabId tab, boolean silent) {
        ignoreChecks = silent;
        switch (tab.getId()) {
            case R.id.token_btn:
                tokenButton.performClick();
                break;
            case R.id.account_btn:
                accountButton.performClick();
                break;
            case R.id.setting_btn:
                settingButton.performClick();
                break;
        }
        ignoreChecks = false;
    }

    /**
     * Stack of pages for one tab; index 0 is the first pushed root and peek returns the top page.
     */
    protected final class TabStack<T extends BaseSystemFragment> {
        private TabId tabId;
        private Stack<T> stack;

        TabStack(TabId tabId) {
            stack = new Stack<T>();
            this.tabId = tabId;
        }

        public void push(T fragment) {
            stack.add(fragment);
        }

        public BaseSystemFragment peek() {
            return stack.peek();
        }

        public BaseSystemFragment pop() {
            return stack.pop();
        }

        public int size() {
            return stack.size();
        }

        public BaseSystemFragment getPage(int index) {
            return stack.get(index);
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }

        public void remove(T fragment) {
            stack.remove(fragment);
        }

        public void clear() {
            stack.clear();
        }

        /**
         * Keeps only pages whose class has the given canonical name and removes every other page;
         * for example [A, B, A, C] with A gives [A, A].
         */
        public void removeOthers(Class<T> fragmentClass) {
            Stack<T> tmp = new Stack<T>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack
                        .get(i)
                        .getClass()
                        .getCanonicalName()
                        .equals(fragmentClass.getCanonicalName())) {
                    tmp.add(stack.get(i));
                }
            }
            stack.removeAll(tmp);
        }

        /**
         * Removes pages of other classes from the first page of the given class up to the top,
         * keeping that page, everything below it and later pages of its class. For example [R, A,
         * B, A, C] with A: index 1, the scan collects C and B, leaving [R, A, A]. If the class is
         * absent, the index is -1, the scan starts at 0, and it acts like removeOthers.
         */
        public void removeAbove(Class<T> fragmentClass) {
            Stack<T> tmp = new Stack<T>();
            int index = indexOfClass(fragmentClass);

            for (int i = stack.size() - 1; i >= Math.max(index, 0); i--) {
                if (!stack
                        .get(i)
                        .getClass()
                        .getCanonicalName()
                        .equals(fragmentClass.getCanonicalName())) {
                    tmp.add(stack.get(i));
                }
            }
            stack.removeAll(tmp);
        }

        /**
         * Returns the lowest index whose page class has the same canonical name, or -1 when none
         * matches.
         */
        public int indexOfClass(Class<T> fragmentClass) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack
                        .get(i)
                        .getClass()
                        .getCanonicalName()
                        .equals(fragmentClass.getCanonicalName())) {
                    return i;
                }
            }
            return -1;
        }

        public TabId getTabId() {
            return tabId;
        }
    }

    /**
     * Each constant carries the id of its footer button, used as the key in tabs and in the
     * selectTab switch.
     */
    public static enum TabId {
        TokenFragment(R.id.token_btn), AccountFragment(R.id.account_btn), SettingFragment(
                R.id.setting_btn);
        private int id;

        private TabId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public interface TabSelectionListener {
        void onTabSelected(TabStack tab);
    }
}
