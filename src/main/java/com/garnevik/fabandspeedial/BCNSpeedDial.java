package com.garnevik.fabandspeedial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.android.material.internal.NavigationMenu;

import java.util.HashMap;

/**
 * Custom View to render a FAB SpeedDial menu.
 *
 */
public class BCNSpeedDial extends LinearLayout implements View.OnClickListener {

    /** Tag for LogCat. */
    private static final String LOG_TAG = BCNSpeedDial.class.getSimpleName();

    /** FAB. */
    private BCNFloatingActionButton mFab;

    /** Icon of the FAB. */
    private Drawable mDrawableFabIcon;

    /** The mMenu items. */
    private NavigationMenu mMenuItems;

    /** The listener for the menu mMenu actions. */
    private MenuListener mMenuListener;

    /** The id of the Mini FAB menu. */
    private int mMenuId;

    /** Mapping between the mini fab (view) and the mMenuItem (mMenu model). */
    private HashMap<BCNFloatingActionButton, MenuItem> mFabMenuItemList = new HashMap<>();

    /** The mSpeedDialItemContainer. */
    private LinearLayout mSpeedDialItemContainer;

    /** Whether the menu should be opened once the view is attached (restored state). */
    private boolean shouldOpenMenu = false;

    /**
     * Instantiates a new BCN speed dial.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public BCNSpeedDial(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Instantiates a new BCN speed dial.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     */
    public BCNSpeedDial(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inits the speed dial.
     *
     * @param context the context
     * @param attrs the attrs
     */
    private void init(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BCNSpeedDial, 0, 0);

        extractStyle(typedArray);

        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.bcn_speed_dial_layout, this, true);

        setOrientation(LinearLayout.VERTICAL);
        mSpeedDialItemContainer = (LinearLayout) findViewById(R.id.linear_speeddial_menuitem_container);
        String fabNavigationPosition = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_bcnav_navigation_fab","right");
        BCNSettings.fabNavigationPosition.set(fabNavigationPosition);
        if (fabNavigationPosition.equals("right")) {
            setGravity(Gravity.RIGHT);
            mSpeedDialItemContainer.setGravity(Gravity.RIGHT);
        } else {
            setGravity(Gravity.LEFT);
            mSpeedDialItemContainer.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Sets the mMenu listener.
     *
     * @param menuListener the new mMenu listener
     */
    public void setMenuListener(final MenuListener menuListener) {
        mMenuListener = menuListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFab = (BCNFloatingActionButton) findViewById(R.id.fab);
        mFab.setImageResource(R.drawable.speeddial_selector_icon);
        
        mFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	if (isMenuOpen()) {
            		closeMenu();
            		if (mMenuListener != null) {
        				mMenuListener.onFabSpeedDialCloseMenu();
        			}
            	} else {
            		if (mMenuListener != null) {
            			mMenuListener.onFabSpeedDialOpenMenu();
            		}
            		openMenu(true, 0);
            	}
            }
        });

        if (shouldOpenMenu) {
            openMenu(true, 0);
        }

    }
    /**
     * On MiniFab Click
     */
    @Override
	public void onClick(final View v) {
		if (mMenuListener != null && v instanceof BCNFloatingActionButton) {
            final MenuItem menuItem = mFabMenuItemList.get(v);
            mMenuListener.onMenuItemClick(menuItem);
            if (menuItem.getItemId() == R.id.menu_item_fab_stop_gps) {
            	closeMenu();
            } else {
            	openMenu(false, menuItem.getItemId());
            }
		}
	}
    public void validate() {
    	if (isMenuOpen()) {
    		openMenu(false, 0);
    	}
    }
  

    /**
     * Opens the mMenu.
     */
    private void openMenu(final boolean animate, final int selectedItem) {
        if (!ViewCompat.isAttachedToWindow(this)) {
            return;
        }

        requestFocus();

        if (mMenuListener != null) {
        	mMenuListener.onPrepareMenu(mMenuItems);
        }

        addMenuItems(animate, selectedItem);

        mFab.setSelected(true);

        if (animate) {
           animateSlideUp();
        }

    }

    /**
     * Closes the mMenu.
     */
    private void closeMenu() {
        if (!ViewCompat.isAttachedToWindow(this)) {
            return;
        }
        if (isMenuOpen()) {
	
	        mFab.setSelected(false);
	
	        removeMenuItems();
	
	        if (mMenuListener != null) {
	        	mMenuListener.onMenuClosed();
	        }
        }
    }

    /**
     * Extract the style properties from the XML.
     *
     * @param typedArray the style attribut array
     */
    private void extractStyle(final TypedArray typedArray) {
        if (!typedArray.hasValue(R.styleable.BCNSpeedDial_BCNSpeedDialMenu)) {
            throw new AndroidRuntimeException("You must provide the id of the menu resource.");
        }

        mMenuId = typedArray.getResourceId(R.styleable.BCNSpeedDial_BCNSpeedDialMenu, 0);

        mDrawableFabIcon = typedArray.getDrawable(R.styleable.BCNSpeedDial_BCNSpeedDialIcon);
        if (mDrawableFabIcon == null) {
            mDrawableFabIcon = ContextCompat.getDrawable(getContext(), R.drawable.icn_location_dark);
        }

    }

    /**
     * Clears the speed dial view container.
     */
    private void addMenuItems(final boolean animate, int selectedItem) {

        if (mSpeedDialItemContainer.getChildCount() > 0) {
        	mSpeedDialItemContainer.removeAllViews();
        }
        
    }

    /**
     * Remove the mMenuItems from the container view.
     */
    private void removeMenuItems() {

        mSpeedDialItemContainer.clearAnimation();
        Animation animationMenuSlideDown;
        String fabNavigationPosition = BCNSettings.fabNavigationPosition.get();
        if (fabNavigationPosition.equals("right")) {
             animationMenuSlideDown = AnimationUtils.loadAnimation(getContext(),
                    R.anim.scale_down_fab_right);
        } else {
             animationMenuSlideDown = AnimationUtils.loadAnimation(getContext(),
                    R.anim.scale_down_fab_left);
        }
        animationMenuSlideDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                mSpeedDialItemContainer.removeAllViews();
            }
        });
        
        mSpeedDialItemContainer.startAnimation(animationMenuSlideDown);
    }

    /**
     * Creates a mini fab view.
     *
     * @param menuItem the mMenu item
     * @return the mini fab view
     */
    private View createMiniFabItem(final MenuItem menuItem, final boolean force, final int selectedItem) {
    	ViewGroup miniFabNative;
    	String fabNavigationPosition = BCNSettings.fabNavigationPosition.get();

        if ((fabNavigationPosition.equals("right"))) {
            miniFabNative = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.bcn_mini_fab_layout,
            		this, false);
        } else {
        	miniFabNative = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.bcn_mini_fab_left_layout,
        			this, false);
        }
        final BCNFloatingActionButton miniFab = (BCNFloatingActionButton) miniFabNative.findViewById(R.id.mini_fab);
        final TextView tvTitle = (TextView) miniFabNative.findViewById(R.id.mini_tv_title);
        
        if (force || selectedItem == menuItem.getItemId()) {
	        tvTitle.setText(menuItem.getTitle());
	        
	        tvTitle.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					final Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							tvTitle.setVisibility(View.GONE);
						}
					});
					tvTitle.startAnimation(fadeOutAnimation);
				}
				
			}, 1500);
        } else {
        	tvTitle.setVisibility(View.GONE);
        }


        miniFab.setImageDrawable(menuItem.getIcon());
        miniFab.setOnClickListener(this);


        mFabMenuItemList.put(miniFab, menuItem);

        return miniFabNative;
    }

    /**
     * Checks if the mMenu is opened.
     *
     * @return true, if is mMenu open
     */
    private boolean isMenuOpen() {
        return mSpeedDialItemContainer.getChildCount() > 0;
    }

    /**
     * Make the Mini FAB items slide-up when opening the mMenu.
     */
    private void animateSlideUp() {
    	Animation animationMenuSlideIn;
        String fabNavigationPosition = BCNSettings.fabNavigationPosition.get();
        if ((fabNavigationPosition.equals("right"))) {
        	animationMenuSlideIn = AnimationUtils.loadAnimation(getContext(),
                    R.anim.scale_up_fab_right);
        } else {
        	animationMenuSlideIn = AnimationUtils.loadAnimation(getContext(),
                    R.anim.scale_up_fab_left);
        }
        
        mSpeedDialItemContainer.startAnimation(animationMenuSlideIn);
    }

    /**
     * Save the state of the showing mMenu (if it was opened or closed).
     *
     * @return the save state
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(parcelable);
        savedState.isShowingMenu = isMenuOpen();
        return savedState;
    }

    /**
     * Restore the state of the mMenu on screen rotation.
     *
     * @param parcelable the parcelable
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable parcelable) {
        if (!(parcelable instanceof SavedState)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }
        final SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());

        shouldOpenMenu = savedState.isShowingMenu;

    }

    /**
     * Class to save the mMenu state (if it opened or closed).
     */
    static class SavedState extends BaseSavedState {

        /** Defines if the menu is open or closed. */
        boolean isShowingMenu;

        /**
         * Instantiates a new saved state.
         *
         * @param in the in
         */
        public SavedState(final Parcel in) {
            super(in);
            isShowingMenu = in.readInt() == 1;
        }

        /**
         * Instantiates a new saved state.
         *
         * @param superState the super state
         */
        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(isShowingMenu ? 1 : 0);
        }

        /** The Constant CREATOR. */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }


    /***
     * Listener for SpeedDial menu.
     */
    public interface MenuListener {

        /**
         * Called before the menu is opened.
         *
         * @param menu
         */
        boolean onPrepareMenu(NavigationMenu menu);

        /**
         * Called when a mini FAB menu item was clicked.
         *
         * @param menuItem
         */
        boolean onMenuItemClick(MenuItem menuItem);

        /**
         * Called, when the menu was closed.
         */
        void onMenuClosed();

        /**
         * Called when the FAB is clicked while the menu is closed.
         */
        boolean onFabSpeedDialOpenMenu();

		boolean onFabSpeedDialCloseMenu();
    }
}
