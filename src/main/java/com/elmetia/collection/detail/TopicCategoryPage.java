/*
 * Lets the user pick a category for the topic draft passed in under the "draft" view-model key.
 * When the views are built, it fills a wrap layout with the names from FeatureFlags.categories and
 * highlights the one whose id matches the draft's category. If the draft holds 0, the draft is set
 * to the first category's id. Each later tap writes the tapped category's id back into that same
 * draft object, so whoever holds the draft sees the choice.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.fragment.BaseFragment;
import com.elmetia.model.FeatureFlags;
import com.elmetia.model.FeatureFlags.Category;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicDraft;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicCategoryPage extends BaseFragment {
	
	KTLineWrapLayout categoryLayout;
	
	private View rootView;
	
	private TopicDraft draft;
	
	public TopicCategoryPage(Context context, Intent data, HashMap<String, Object> viewModels) {
		super(context, data, viewModels);
		if(viewModels != null){
			// setupCategories reads and writes draft.category, so a draft is expected under this
			// key.
			draft = (TopicDraft)viewModels.get("draft");
		}		
	}
	
	@Override
	protected void configure(ControllerConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kt_topic_category;
	}
	

	@Override
	protected void initViews(Context context, View rootView) {
		super.initViews(context, rootView);
		setupCategories(rootView,true);
		
		showContent();
	}

	private void setupCategories(View rootView,boolean init) {
		// Keeps the first root view it is given, so later calls look up the layout in that same
		// view.
		if (this.rootView==null) {
			this.rootView=rootView;
		}
		categoryLayout = (KTLineWrapLayout) this.rootView.findViewById(R.id.kryptanium_topic_category_layout);
		
		ArrayList<Category> categories =  FeatureFlags.categories;
		ArrayList<String> cats = new ArrayList<String>();
		// With no categories, the layout gets an empty list and the draft's category is left
		// unchanged.
		if (categories.size() > 0) {
			int i = 0;
			for (Category category : categories) {
				cats.add(category.name);
				if (category.id == draft.category) {
					draft.category = categories.get(i).id;
					categoryLayout.setSelectIndex(i);
				}
				i++;
			}

			// fall back to the first category when the draft has none
			if (draft.category == 0) {
				draft.category = categories.get(0).id;
			}
		}
		
		categoryLayout.setData(cats);
		categoryLayout.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {

			@Override
			public void onItemClick(View item, String name) {
				String itemText = ((TextView) item).getText().toString();

				// The loop does not stop at a match, so if two categories share a name, the last
				// one ends up selected and stored in the draft.
				for (int i = 0; i < categories.size(); i++) {
					// The tapped row's text is its category's name.
					if (itemText.equals(categories.get(i).name)) {
						categoryLayout.setSelectIndex(i);
						draft.category = categories.get(i).id;
					}
				}
			}
		});


	}
	
	@Override
	public void onShow(Context context) {
		super.onShow(context);
	}
	
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);		
	}

}
