/*
 * Builds the community home screen: a title bar with search and menu actions, a tab strip, and a
 * content area where pageRouter swaps in one child page per tab. Tab titles are built in the
 * constructor. initViews then binds the tabs, replaces the placeholder router with one on the
 * content flipper, and opens the all-topics list. Selecting or clicking a tab replaces the
 * router's root page. The category menu on the first tab updates categoryId, which is sent as
 * "category_id" to the pages opened afterwards. The community menu switches ReadModel.current,
 * saves it to preferences and broadcasts the change.
 */
package com.elmetia.collection.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.event.Event;
import com.kryptanium.util.KeyboardUtils;
import com.elmetia.core.base.PageUtils;
import com.kryptanium.util.PreferenceUtil;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ReadModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.core.CoreConfig;
import com.elmetia.model.FeatureFlags;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTTabView;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TopicHomePage extends BaseFragment {

	
	/**
	 * These values are positions in pageTitles. The video position only exists when the video
	 * feature is enabled, because only then is a third title added.
	 */
	private final int tabAll = 0;
	private final int tabRecommended = 1;
	private final int tabVideo = 2;
	/**
	 * Static, so every instance shares one list. The constructor clears it and rebuilds it, and
	 * the most recently built page's titles win.
	 */
	private static ArrayList<String> pageTitles = new ArrayList<String>();
		
	private KTTabView tabView;
	private ViewGroup contentContainer;
	private ExpressionPanel pageRouter;

	/**
	 * 0 is also the id of the "all topics" entry in the category menu, so the starting state
	 * matches that entry.
	 */
	private int categoryId = 0;
	private int selectedTab = 0;
	
	/**
	 * Created or cleared only by selectCategory when the category actually changes.
	 */
	private Hashtable<String, String> tabCache;
	/**
	 * Taken from the opening intent and passed on only when the all-topics list opens without a
	 * tab action.
	 */
	private String pageSource;
	
	public TopicHomePage(Context context, Intent data, HashMap<String, Object> viewModels) {
		super(context, data, viewModels);
		
		if(data != null){
			pageSource = data.getStringExtra("pageSource");
		}
		
		if (pageTitles.size() != 0) {
			pageTitles.clear();
		}
				
		pageTitles.add(AppContextHolder.getContext().getResources().getString(R.string.kt_all_topics));
		pageTitles.add(AppContextHolder.getContext().getResources().getString(R.string.kt_recommended_topics));
		// Without this title the tab count is 2, so the tabVideo case can never be selected.
		if(CoreConfig.videoFeature.isEnabled()) {
			pageTitles.add(AppContextHolder.getContext().getResources().getString(R.string.kt_video));
		}
				
		// Placeholder router until initViews replaces it with one bound to the content flipper.
		pageRouter = new ExpressionPanel(context);
	}

	

	@Override
	public String[] getEventNames() {
		// Events named here are delivered to onEvent while the page is observing them; onShow and
		// onHide add and remove that observer.
		return new String[] { "kt.scrolltop" };
	}

	public ExpressionPanel getPageRouter() {
		return pageRouter;

	}

	@Override
	protected void configure(ControllerConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kryptanium_groups_topic_layout;
		config.keepAlive = true;
	}
	
	@Override
	protected View createContentView(Context context) {
		return super.createContentView(context);
	}
	

	@Override
	protected View createTitleBar(Context context) {
		final Activity activity = (Activity) context;
		HeaderFactory.ViewConfig config = new HeaderFactory.ViewConfig();
		config.title = getContext().getResources().getString(R.string.kt_community);
		config.addAction(R.drawable.kryptanium_icon_search, new ClickListener() {
			@Override
			public void onClicked(View v) {
				
				// the search page reports the tab it was opened from
				Intent intent = new Intent();
				String source;
						
				// Maps the current tab to the source reported to the search page. On the
				// all-topics tab, the value also depends on the read model, for example
				// "simple_topic_list" when in summary mode.
				switch (selectedTab) {
				case tabAll:
					source = (ReadModel.current == ReadModel.summary) ? "simple_topic_list"
							: "topics";
					break;
				case tabRecommended:
					source = "topics_recommended";
					break;
				case tabVideo:
					source = "topics_video";
					break;
				default:
					source = "topics";
					break;
				}
				intent.putExtra("pageSource", source);
				SearchTopicPage sPage = new SearchTopicPage(activity, intent);				
				openPage(activity, sPage);
			}
		});
		config.addAction(R.drawable.kryptanium_icon_manage, new ClickListener() {
			@Override
			public void onClicked(View v) {
												
				showCommunityMenu();
			}
		});
		
		return HeaderFactory.create(context,this,config);
	}

	@Override
	protected void initViews(Context context, View rootView) {
		super.initViews(context, rootView);
		tabView = (KTTabView) rootView.findViewById(R.id.kryptanium_topic_tabview);
		tabView.setVisibility(View.VISIBLE);
		
		tabView.setAutoFit(true);
		// The tabs are bound before the router below is created, but openTopicList is called
		// directly afterward, so the first page does not depend on a selection callback.
		initTabs();
		
		contentContainer = (ViewGroup) rootView.findViewById(R.id.kt_sub_controller_content);
		
		// Must come before openTopicList, which calls setRootPage on this router; until then the
		// constructor's placeholder is in place.
		pageRouter = new ExpressionPanel(context, (ViewFlipper) contentContainer);
		openTopicList(false);
				
		showContent();
	}

	private void initTabs() {
				
		BaseAdapter tabAdapter = new BaseAdapter() {			
			@Override
			public int getCount() {
				return pageTitles.size();
			}

			@Override
			public Object getItem(int position) {
				return pageTitles.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {	
				// Views are filled only when first inflated; a recycled convertView is returned as
				// is with its earlier title.
				if(convertView == null){					
					Activity activity = (Activity)AppContextHolder.getContext();
					convertView = activity.getLayoutInflater().inflate(R.layout.kryptanium_topic_tab_button, null);
					TextView textView = (TextView)convertView.findViewById(R.id.kryptanium_topic_textview);
					ImageView imageView = (ImageView)convertView.findViewById(R.id.kryptanium_topic_imageview);	
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					layoutParams.gravity = Gravity.CENTER;					
					convertView.setLayoutParams(layoutParams);
					// Only the first tab shows the image; that is the tab whose click opens the
					// category menu.
					if(position == 0){
						imageView.setVisibility(View.VISIBLE);
					}else{
						imageView.setVisibility(View.GONE);
					}
					textView.setText((CharSequence)getItem(position));										
				}		
				return convertView;
			}			
		};
		
		tabView.setAdapter(tabAdapter);
				
		tabView.setSelection(0);
		tabView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {				
				// Stored so the search action can report which tab it was opened from.
				selectedTab = position;
								
				switch (position) {

				case tabAll:					
					openTopicList(true);
					break;

				case tabRecommended:					
					openTopics();
					break;
				
				case tabVideo:					
					openNavigation();
					break;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click on a tab that is already selected still reaches this listener. The first
				// tab opens the category menu instead of reopening the list; the other tabs
				// rebuild their page.
				switch (position) {

				case tabAll:					
					showCategoryMenu(view);
					break;

				case tabRecommended:					
					openTopics();
					break;
				
				case tabVideo:					
					openNavigation();
					break;
				}
			}
		});
	}

	
	void showCategoryMenu(final View anchor) {
		Context context = getContext();
		final PopupMenu2 menu = new PopupMenu2(context);
		ArrayList<FeatureFlags.Category> categories = FeatureFlags.categories;
		PopupMenuItem all = new PopupMenuItem(context);
		all.setId(0);
		all.setTitle(R.string.kt_all_topics);
		menu.addItem(all);
		// Position 0 is the "all" entry, so category entries start at index 1. For example, with
		// category ids [5, 9] and categoryId 9, selectedIdx becomes 2.
		int selectedIdx = 0;
		int idx = 1;
		for(FeatureFlags.Category c : categories) {
			PopupMenuItem item = new PopupMenuItem(context);
			item.setId(c.id);
			item.setTitle(c.name);
			menu.addItem(item);
			if(c.id == categoryId) {
				selectedIdx = idx;
			}
			idx++;
		}
		
		
		
		PopupMenuParams.Options options = new PopupMenuParams.Options();
		options.menu = menu;
		options.anchor = this.getAnchorView();
		options.selectedIndex = selectedIdx;
		options.listener = new PopupMenu.PopupMenuListener() {
			@Override
			public void onMenuItemClick(PopupMenu popupMenu, MenuItem item) {
				int id = item.getItemId();
				String title = (String)item.getTitle();
				// openTopicList runs after this whether or not selectCategory changed categoryId,
				// so the list is rebuilt with whatever id is current.
				selectCategory(id, title);
				((TextView) anchor.findViewById(R.id.kryptanium_topic_textview)).setText(title);
				openTopicList(true);
			}
			@Override
			public void onDismiss(PopupMenu menu) {
				
			}};
			
		showPopupMenu(options);
	}
	
	void selectCategory(int id, String title) {
		// The category is left unchanged while the page reports itself busy, or when the same id
		// is chosen again.
		if(!this.isBusy() && categoryId != id) {
			categoryId = id;
			if(tabCache != null) {
				tabCache.clear();
			}
			else {
				tabCache = new Hashtable<String, String>();
			}
		}
	}

	private void openNavigation() {
		KeyboardUtils.hideKeyboard(getContentView());
		
		Intent data = new Intent();
		data.putExtra("pageSource", "navigation");
		NavigationPage page = new NavigationPage(getContext(), data, null);
		// Replaces the router's root with a fresh page each time, so nothing is kept from the
		// previous tab page.
		pageRouter.setRootPage(getContext(), page,null,null);
	}
	private void openTopics() {
		KeyboardUtils.hideKeyboard(getContentView());
		
		CategoryTopicsPage page = buildTopicPage();
		pageRouter.setRootPage(getContext(), page,null,null);
	}
	
	private CategoryTopicsPage buildTopicPage() {
		Intent data = new Intent();
		// The recommended page receives the same categoryId as the all-topics list.
		data.putExtra("category_id", categoryId);
		data.putExtra("pageSource", "navigation");
		
		return new CategoryTopicsPage(getContext(), data, null);
	}
	
	private void openTopicList(boolean fromTab) {
		Intent data = new Intent();
		
		// Tab actions always report "navigation". The first open from initViews forwards the
		// source this page was opened with, and adds none if that source is empty.
		if(fromTab) {
			data.putExtra("pageSource", "navigation");
		}else if(!TextUtils.isEmpty(pageSource)){
			data.putExtra("pageSource", pageSource);
		}
		
		data.putExtra("category_id", categoryId);
		
		AllTopicsPage page = new AllTopicsPage(AppContextHolder.getContext(), data, null);
		pageRouter.setRootPage(getContext(), page,null,null);
	}
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// The router owns the child pages, so it is closed after the base page is destroyed.
		pageRouter.close(context);
	}
	
	@Override
	public void onShow(Context context) {
		super.onShow(context);
		// Observing only while visible means a hidden page ignores scroll events, and the tab
		// strip keeps its last visibility.
		NotificationCenter.addObserver(this, "kt.scrolltop");
	}
	
	@Override
	public void onHide(Context context) {
		super.onHide(context);
		NotificationCenter.removeObserver(this, "kt.scrolltop");
	}
		
	@Override
	public int[] getClickIds(){
		return new int[]{ R.id.kryptanium_topic_addbutton,R.id.kryptanium_topic_addbutton_donothing};
	}
	
	@Override
	public void onClick(View v) {		
		
	}
	
	@Override
	public void onPullRefresh() {
		
	}
	
	@Override
	public void onEvent(final Event event) {		
		super.onEvent(event);
		if (event.is("kt.scrolltop")) {
			// The event's data must be a Boolean: true shows the tab strip and false hides it.
			boolean show = (Boolean)event.data;
			if(show){
				tabView.setVisibility(View.VISIBLE);
			}else{
				tabView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected boolean isRootPage() {
		return true;
	}
	
	private void showCommunityMenu() {
	    PopupMenuParams.Options options = new PopupMenuParams.Options();
        options.anchor = getAnchorView();
        // The menu is as wide as the anchor view and opens from its top-right corner.
        options.width = options.anchor.getWidth();
        options.gravity = Gravity.TOP | Gravity.RIGHT;
        options.offsetY = 0;
        options.menu = new PopupMenu2(getContext());
        Activity context = (Activity) getContext();
		context.getMenuInflater().inflate(R.menu.kryptanium_menu_community, options.menu);
		// Removes the entry for the mode already in use, so the menu offers only the other mode.
		if (ReadModel.current == ReadModel.summary) {
			options.menu.removeItem(R.id.kt_menu_summary);
		} else if (ReadModel.current == ReadModel.fullText) {
			options.menu.removeItem(R.id.kt_menu_full_text);
		}
		
		options.listener = new PopupMenu.PopupMenuListener() {
					@Override
					public void onMenuItemClick(PopupMenu menu, MenuItem item) {
						int resId = item.getItemId();
						// The choice is saved under "kt_community_read_model" and applied to
						// ReadModel.current at once. The change event is posted even when neither
						// entry was chosen.
						SharedPreferences.Editor prefs = PreferenceUtil.getEditor(getContext());
						if (resId == R.id.kt_menu_summary) {
							prefs.putInt("kt_community_read_model", ReadModel.summary);
							ReadModel.current = ReadModel.summary;
						} else if (resId == R.id.kt_menu_full_text) {
							prefs.putInt("kt_community_read_model", ReadModel.fullText);
							ReadModel.current = ReadModel.fullText;
						}
						PreferenceUtil.commit(prefs);
						NotificationCenter
								.post(new Event(
										"kt.topiclistdisplaymodechange"));
					}

					@Override
					public void onDismiss(PopupMenu menu) {
					}
				};
		Activity act = (Activity) AppContextHolder.getContext();
		PageUtils.setPopupBounds(options);
		PopupMenuParams.show(act, options);
	}
}
