package cz.dorvezo.module.settings.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import cz.dorvezo.ali.Log;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PriorityListFormActivity extends PlistSettingsActivity implements DragController.OnDragListener
{
    private static final Log.Tag TAG = new Log.Tag(PriorityListFormActivity.class);
    /**
     * Padding (in dp) of mDragLayer.
     */
    private static final int PADDING_DRAG_LAYER_LEFT = 0;
    private static final int PADDING_DRAG_LAYER_TOP = 5;
    private static final int PADDING_DRAG_LAYER_RIGHT = 0;
    private static final int PADDING_DRAG_LAYER_BOTTOM = 5;
    /**
     * Controller of drag and drop events.
     */
    private DragController mDragController = null;
    /**
     * ScrollView used as main view.
     */
    private DragScrollView mScrollView = null;
    /**
     * Layer hosting the form table and handling drag and drop.
     */
    private DragLayer mDragLayer = null;
    /**
     * All enabled parts of priority lists (group name => list view).
     */
    private Map<String, PriorityListFormView> mEnabledListViews = new HashMap<String, PriorityListFormView>();
    /**
     * All disabled parts of priority lists (group name => list view).
     */
    private Map<String, PriorityListFormView> mDisabledListViews = new HashMap<String, PriorityListFormView>();
    /**
     * The group name of actual dragged item.
     */
    private String mGroupBeingDragged = null;
    /**
     * Key of the last non-complement priority list processed. Complement lists derive their value
     * from the value stored under this key.
     */
    private String mPriorityListAccountKey = null;

    /**
     * Returns whether the item is locked. Locked items found among enabled items
     * are moved to the list of disabled items.
     *
     * @param itemValue the value of an item being processed
     * @return boolean value whether the item is locked
     */
    public boolean isItemLocked(String itemValue)
    {
        // By default no item is locked. Subclasses override this to hold items out of the enabled
        // list.
        return false;
    }

    @Override
    protected View decorateMainView(View mainView)
    {
        mScrollView = new DragScrollView(this);
        mScrollView.addView(mainView);
        mScrollView.setBackgroundColor(Color.WHITE);

        // The scroll view starts out non-clickable. setScrollableRootView toggles scrolling and
        // clickability together.
        mScrollView.setClickable(false);

        return mScrollView;
    }

    @Override
    protected View createMainView()
    {
        mFormRoot = loadForm();
        // Without a form there is nothing to build, so no main view is returned.
        if(mFormRoot == null)
            return null;

        clearAllElements();

        TableLayout mainTable = new TableLayout(this);

        FormElement[] spec = (FormElement[])mFormRoot.get("PreferenceSpecifiers");

        if (spec != null)
        {
            FormElement parameters = (FormElement)mFormRoot.get("Params");
            loadPreferenceSpecifiers(mainTable, spec, parameters);
            reevaluateConditions();
        }

        ElementRecord rec = createOkCancelButtonElement();
        if (rec != null)
            appendToForm(rec, mainTable);

        // INVISIBLE rather than GONE keeps the space reserved, so showing the bar does not shift
        // the layout.
        mProgressBar = new ProgressBar(this);
        mProgressBar.setVisibility(View.INVISIBLE);

        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.CENTER);
        ll.addView(mProgressBar);

        mDragLayer = new DragLayer(this);
        mDragLayer.addView(mainTable);
        mDragLayer.addView(ll);

        // This converts dp to pixels. For example, at density 2.0 the 5 dp top padding becomes 10
        // px.
        float scale = getResources().getDisplayMetrics().density;
        mDragLayer.setPadding(
                (int)(PADDING_DRAG_LAYER_LEFT * scale),
                (int)(PADDING_DRAG_LAYER_TOP * scale),
                (int)(PADDING_DRAG_LAYER_RIGHT * scale),
                (int)(PADDING_DRAG_LAYER_BOTTOM * scale));

        // Manages drag and drop actions.
        mDragController = new DragController(this);
        mDragController.setAlphaBg(208);
        mDragController.setDrawBg(false);
        mDragController.setDragListener(this);

        mDragLayer.setDragController(mDragController);
        mDragLayer.applyDragView(mainTable);

        // The drag controller exists only from this point on, so every list view already in the
        // maps receives it here.
        for (PriorityListFormView plv : mEnabledListViews.values())
            plv.setDragController(mDragController);

        for (PriorityListFormView plv : mDisabledListViews.values())
            plv.setDragController(mDragController);

        return mDragLayer;
    }

    /**
     * Returns the values of the priority list entries; an empty array when none are given.
     */
    protected String[] getPriorityListValues(FormElement priorityListInfo)
    {
        String[] priorityListValues = priorityListInfo.getStringArray("Values");
        if((priorityListValues == null) || (priorityListValues.length <= 0))
            priorityListValues = new String[0];

        return priorityListValues;
    }

    /**
     * Returns the titles of the priority list entries; an empty array when none are given.
     */
    protected String[] getPriorityListTitles(FormElement priorityListInfo)
    {
        String[] priorityListTitles = priorityListInfo.getStringArray("Titles");
        if((priorityListTitles == null) || (priorityListTitles.length <= 0))
            priorityListTitles = new String[0];

        return priorityListTitles;
    }

    /**
     * Pairs the entry values with their titles.
     * The method throws an assertion error when the arrays have different length.
     *
     * @param priorityListValues  - the array of all the entry values in the priority list.
     * @param priorityListTitles - the array of entry titles of each corresponding entry in the priorityListValues.
     * @return the key value pairs of the priority list entries
     */
    private KeyValue<String>[] pairValuesWithTitles(String[] priorityListValues, String[] priorityListTitles)
    {

        KeyValue<String>[] priorities;
        // The getters never return null, so two missing arrays pair up as an empty list. This is
        // an explicit throw, not an assert statement, so it fires even when assertions are
        // disabled.
        if (priorityListValues.length != priorityListTitles.length)
            throw new AssertionError("Invalid priority list data - the title and value array must contain the same number of elements");

        priorities = new KeyValue[priorityListValues.length];
        for (int i=0; i<priorityListValues.length; i++){
            priorities[i] = new KeyValue<String>(priorityListValues[i], priorityListTitles[i]);
        }
        return priorities;
    }

    @Override
    protected final PriorityListFormView createPriorityListInfo(FormElement priorityListElement, FormElement parameters)
    {
        // Tries to find priority list section.
        FormElement priorityList;
        // Missing or wrongly typed PriorityListData means no view is created for this element.
        try
        {
            priorityList = (FormElement)parameters.get("PriorityListData");
            if(priorityList == null)
                return null;
        }
        catch(ClassCastException e)
        {
            return null;
        }

        // Tries to get group name of processed priority list.
        String groupName = priorityListElement.getString("Group");
        if(groupName == null)
            return null;

        // Tries to find group data.
        FormElement groupInfo = null;
        try
        {
            groupInfo = (FormElement)priorityList.get(groupName);
            if(groupInfo == null)
                return null;
        }
        catch(ClassCastException e)
        {
            return null;
        }

        // Gets some important formValues.
        String accountKey = priorityListElement.getKey();
        String accountValue;
        boolean isComplement = priorityListElement.getBoolean("Complement", false);  // default = false

        String[] priorityListValues =  getPriorityListValues(groupInfo);

        // get the titles for the listview entries
        String[] priorityListTitles =  getPriorityListTitles(groupInfo);

        // translate all of the titles, if needed
        for (int i=0; i<priorityListTitles.length; i++){
            // Null titles are left as they are and stay null in their KeyValue.
            if (priorityListTitles[i] != null)
                priorityListTitles[i] = Translator.translate(priorityListTitles[i]);
        }

        // pair the values of the selections with their titles
        KeyValue<String>[] priorities = pairValuesWithTitles(priorityListValues, priorityListTitles);

        // A complement list has no stored value of its own. Its value is derived from the value
        // stored under the most recently processed non-complement list's key, so the primary
        // element of a group must be processed before its complement.
        if(isComplement){
            // retrieve the value from the prior entry's value
            accountValue = Util.getComplementValues(priorityListValues, loadFormValue(mPriorityListAccountKey));
        }else{
            // it is a primary key value
            mPriorityListAccountKey = accountKey;
            accountValue = loadFormValue(accountKey);
        }

        // MinCount counts only when it parses to a value above zero. A missing value makes
        // parseInt throw NumberFormatException, so hasMinCount stays false.
        String minCountString = priorityListElement.getString("MinCount");
        boolean hasMinCount = false;
        try
        {
            int  min = Integer.parseInt(minCountString);

            if (min > 0){
                hasMinCount = true;
            }
        }
        catch(NumberFormatException e)
        {
            Log.error(TAG, "createPriorityListInfo minCount=%s", minCountString);
        }

        // create the priority list view
        PriorityListFormView priorityListFormView = new PriorityListFormView(this, accountKey, priorities, hasMinCount, priorityListElement);
        priorityListFormView.setValue(accountValue);

        // Each group contains a part of enabled priority list and a part of disabled priority list.
        if(!isComplement)
        {
            priorityListFormView.setEnabledType(true);
            mEnabledListViews.put(groupName, priorityListFormView);
        }
        else
        {
            priorityListFormView.setEnabledType(false);
            mDisabledListViews.put(groupName, priorityListFormView);
        }

        priorityListFormView.fillData();

        // This runs after every list is created, but it acts only on groups that already have both
        // halves. In practice the move happens once the second half of a group is added.
        checkLockedValues();
        return priorityListFormView;
    }

    /**
     * Moves locked values found among enabled items to the top of the list of disabled items.
     */
    private void checkLockedValues()
    {
        for (Map.Entry<String, PriorityListFormView> pair : mEnabledListViews.entrySet())
        {
            String groupName = pair.getKey();
            PriorityListFormView enabledList = pair.getValue();
            PriorityListFormView disabledList = mDisabledListViews.get(groupName);
            if ((enabledList == null) || (disabledList == null))
                continue;

            List<KeyValue<String>> enabledValues = enabledList.getListData();

            boolean changed = false;
            for (int i = 0; i < enabledValues.size(); ++i)
            {
                KeyValue<String> value = enabledValues.get(i);
                if (isItemLocked(value.getValue()))
                {
                    // Each locked item is inserted at index 0, so locked items end up in reverse
                    // order of discovery. For example, if A and then B are locked, the disabled
                    // list starts B, A.
                    disabledList.add(0, value);
                    enabledList.remove(i);
                    // Removing at i shifts the next element into slot i. Stepping back keeps that
                    // element from being skipped.
                    i--;
                    changed = true;
                }
            }

            // Views are refilled only when something moved, so unchanged groups are not redrawn.
            if (changed)
            {
                enabledList.fillData();
                disabledList.fillData();
            }
        }
    }

    @Override
    public void setScrollableRootView(boolean scrollable)
    {
        mScrollView.setScrollable(scrollable);
        mScrollView.setClickable(scrollable);
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction)
    {
        for (Map.Entry<String, PriorityListFormView> pair : mEnabledListViews.entrySet())
        {
            String groupName = pair.getKey();
            PriorityListFormView enabledList = pair.getValue();
            PriorityListFormView disabledList = mDisabledListViews.get(groupName);


            // The first group whose list recognises the dragged item wins, and the search stops
            // there.
            if (enabledList.updateChildViewInDragStart((KeyValue<String>)info))
            {
                mGroupBeingDragged = groupName;
                return;
            }
            else if (disabledList != null && disabledList.updateChildViewInDragStart((KeyValue<String>)info))
            {
                mGroupBeingDragged = groupName;
                return;
            }
        }

        // The dragged item belongs to no known group.
        mGroupBeingDragged = null;
    }

    @Override
    public void onDragging(int x, int y)
    {
        PriorityListFormView enabledList = mEnabledListViews.get(mGroupBeingDragged);
        PriorityListFormView disabledList = mDisabledListViews.get(mGroupBeingDragged);
        if (enabledList != null)
        {
            enabledList.updateChildViewInDragging(x, y);
        }

        if (disabledList != null)
        {
            disabledList.updateChildViewInDragging(x, y);
        }
    }

    @Override
    public void onDragEnd(Object info)
    {
        // Scrolling is turned back on whenever a drag ends, whatever the outcome of the drop.
        setScrollableRootView(true);

        KeyValue<String> value = (KeyValue<String>)info;
        PriorityListFormView enabledList = mEnabledListViews.get(mGroupBeingDragged);
        PriorityListFormView disabledList = mDisabledListViews.get(mGroupBeingDragged);
        // Evaluation short-circuits. The enabled list's undo is tried only after both lists
        // decline the drop, and the disabled list's undo runs only if that fails.
        if (enabledList != null && !enabledList.updateChildViewInDragEnd(value)
                && disabledList != null && !disabledList.updateChildViewInDragEnd(value)
                && !enabledList.undoDrag(value))
        {
            // neither list took the drop, so undo it in the disabled list
            disabledList.undoDrag(value);
        }

        // Both halves are refilled after every drop so their contents match the moved data.
        if (enabledList != null)
            enabledList.fillData();
        if (disabledList != null)
            disabledList.fillData();
    }
}
