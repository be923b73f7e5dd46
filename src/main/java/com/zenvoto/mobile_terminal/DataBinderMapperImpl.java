/*
 * Maps layout resource ids to binding classes for the androidx data binding library. Each of the
 * eleven layouts known here gets a local number from 1 to 11 through INTERNAL_LAYOUT_ID_LOOKUP.
 * getDataBinder turns a resource id into that number, checks the root view's tag against the
 * expected "layout/<name>_0" string and builds the matching binding. getLayoutId works the other
 * way, from a tag back to a resource id, through LAYOUT_TAGS. For this to work, the constants, the
 * lookup entries and the tag array must all follow one order.
 */
package com.zenvoto.mobile_terminal;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * The local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, and
     * both getDataBinder methods treat 0 as "not my layout". getLayoutId also subtracts 1 from
     * each number to index LAYOUT_TAGS, so each constant must equal its tag's position plus one.
     */
    private static final int LAYOUT_ACTIVITYNEWS = 1;

    private static final int LAYOUT_FRAGMENTABOUT = 2;

    private static final int LAYOUT_FRAGMENTNEWS = 3;

    private static final int LAYOUT_FRAGMENTNEWSDETAILED = 4;

    private static final int LAYOUT_FRAGMENTRECEIPTHISTORY = 5;

    private static final int LAYOUT_FRAGMENTREFUELLING = 6;

    private static final int LAYOUT_FRAGMENTSELECTPRODUCT = 7;

    private static final int LAYOUT_H2PRODUCTITEM = 8;

    private static final int LAYOUT_NEWSLAYOUT = 9;

    private static final int LAYOUT_RECEIPTHISTORYLAYOUT = 10;

    private static final int LAYOUT_WASHPRODUCTITEM = 11;

    /**
     * Keyed by layout resource id, with the local constant as the value. The initial capacity of
     * 11 matches the number of entries put in the static block below.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(11);

    /**
     * Root tag of each layout, in the order of the constants above.
     */
    private static final String[] LAYOUT_TAGS = {"layout/activity_news_0", "layout/fragment_about_0",
            "layout/fragment_news_0", "layout/fragment_news_detailed_0", "layout/fragment_receipt_history_0",
            "layout/fragment_refuelling_0", "layout/fragment_select_product_0", "layout/h2_product_item_0",
            "layout/news_layout_0", "layout/receipt_history_layout_0", "layout/wash_product_item_0"};

    /**
     * Ids with no entry here (2 and 5 to 9) make convertBrIdToString return null.
     */
    private static final SparseArray<String> BR_NAMES = new SparseArray<>();

    static {
        BR_NAMES.put(0, "_all");
        BR_NAMES.put(1, "callback");
        BR_NAMES.put(3, "position");
        BR_NAMES.put(4, "product");
        BR_NAMES.put(10, "viewModel");
    }

    static {
        // Each entry pairs a layout resource with its local constant. A layout left out of this
        // block is treated as unknown: getDataBinder returns null for it, and getLayoutId never
        // returns its id.
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.activity_news, LAYOUT_ACTIVITYNEWS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.fragment_about, LAYOUT_FRAGMENTABOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.fragment_news, LAYOUT_FRAGMENTNEWS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.fragment_news_detailed, LAYOUT_FRAGMENTNEWSDETAILED);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.fragment_receipt_history, LAYOUT_FRAGMENTRECEIPTHISTORY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.fragment_refuelling, LAYOUT_FRAGMENTREFUELLING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.fragment_select_product, LAYOUT_FRAGMENTSELECTPRODUCT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.h2_product_item, LAYOUT_H2PRODUCTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.news_layout, LAYOUT_NEWSLAYOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.receipt_history_layout, LAYOUT_RECEIPTHISTORYLAYOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.polsat.stacjeneso.R.layout.wash_product_item, LAYOUT_WASHPRODUCTITEM);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The list holds just one mapper, for the library's base adapters, sized 1 to match.
        ArrayList<DataBinderMapper> localProviders = new ArrayList<DataBinderMapper>(1);
        localProviders.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return localProviders;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // A resource id missing from the lookup yields 0, so the block is skipped and the method
        // falls through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the root view's tag is read. It must be set, or a RuntimeException is thrown
            // before any layout is matched.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Every case checks the exact tag with equals(). A tag from a different layout, or
            // with a suffix other than _0, throws an IllegalArgumentException that includes the
            // received tag, so a mismatch fails loudly instead of building the wrong binding.
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIVITYNEWS: {
                    if ("layout/activity_news_0".equals(tag)) {
                        return new databinding.ActivityNewsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_news is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTABOUT: {
                    if ("layout/fragment_about_0".equals(tag)) {
                        return new databinding.FragmentAboutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTNEWS: {
                    if ("layout/fragment_news_0".equals(tag)) {
                        // This layout maps to FragmentNewsBindingImpl. Any rename of that class must
                        // be repeated here.
                        return new databinding.FragmentNewsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_news is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTNEWSDETAILED: {
                    if ("layout/fragment_news_detailed_0".equals(tag)) {
                        return new databinding.FragmentNewsDetailedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_news_detailed is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTRECEIPTHISTORY: {
                    if ("layout/fragment_receipt_history_0".equals(tag)) {
                        // Like fragment_news, this layout's binding is created through a class
                        // ending in Impl, while the others use the plain Binding class name.
                        return new databinding.FragmentReceiptHistoryBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_receipt_history is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTREFUELLING: {
                    if ("layout/fragment_refuelling_0".equals(tag)) {
                        return new databinding.FragmentRefuellingBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_refuelling is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSELECTPRODUCT: {
                    if ("layout/fragment_select_product_0".equals(tag)) {
                        return new databinding.FragmentSelectProductBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_select_product is invalid. Received: " + tag);
                }
                case  LAYOUT_H2PRODUCTITEM: {
                    if ("layout/h2_product_item_0".equals(tag)) {
                        return new databinding.H2ProductItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for h2_product_item is invalid. Received: " + tag);
                }
                case  LAYOUT_NEWSLAYOUT: {
                    if ("layout/news_layout_0".equals(tag)) {
                        return new databinding.NewsLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for news_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_RECEIPTHISTORYLAYOUT: {
                    if ("layout/receipt_history_layout_0".equals(tag)) {
                        return new databinding.ReceiptHistoryLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for receipt_history_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_WASHPRODUCTITEM: {
                    if ("layout/wash_product_item_0".equals(tag)) {
                        return new databinding.WashProductItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for wash_product_item is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layout ids that are not in INTERNAL_LAYOUT_ID_LOOKUP.
        return null;
    }

    /**
     * The layout whose root tag is tag ("layout/<name>_0"), or 0 when it is none of this mapper's.
     */
    @Override
    public int getLayoutId(String tag) {
        // A linear scan over the eleven entries. For example, with "layout/fragment_news_0" the
        // entry whose value is 3 reads LAYOUT_TAGS[2], which matches, so its key, the
        // fragment_news resource id, is returned.
        for (int i = 0; i < INTERNAL_LAYOUT_ID_LOOKUP.size(); i++) {
            int layoutId = INTERNAL_LAYOUT_ID_LOOKUP.keyAt(i);
            // The lookup's value is 1-based, so 1 is subtracted to index the 0-based tag array.
            if (LAYOUT_TAGS[INTERNAL_LAYOUT_ID_LOOKUP.valueAt(i) - 1].equals(tag)) {
                return layoutId;
            }
        }
        return 0;
    }

    /**
     * The name of a binding variable id (the ids the bindings' setVariable takes), or null.
     */
    @Override
    public String convertBrIdToString(int localId) {
        // For example, 4 gives "product" and 10 gives "viewModel", while 2 gives null because it
        // was never put.
        return BR_NAMES.get(localId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before any lookup, so views[0] below is always safe
        // to read.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // For a known layout, only the first view's tag is checked, and a missing tag throws.
        // Whether or not the layout is known, the method ends by returning null.
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
