/*
 * Container activity for MapSourceFolderFragment. It reloads the map server factory and builds one
 * ImageFetcher sized to the screen width minus padding. It then adds the fragment on first
 * creation and routes menu choices to other map-source screens. Fragments obtain the fetcher
 * through getImageFetcher, and its cache is closed in onDestroy.
 */
package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnevik.backcountrynavigator.fragments.MapSourceFolderFragment;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.firebase.task.ImageCache;
import com.garnevik.firebase.task.ImageFetcher;

/**
 *  NewMapSourceActivity hosts the fragment {@link MapSourceFolderFragment}. Therefore,
 *  NewMapSourceActivity is more a container of the fragment.
 *
 */
public class NewMapSourceActivity extends AppCompatActivity{
	private ImageFetcher mImageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_map_source_layout);

		//Initialize MapServerResourceFactory
		MapServerResourceFactory mapServerResourceFactory= MapServerResourceFactory.getInstance(this);
		mapServerResourceFactory.reload();
		mapServerResourceFactory.getServerList();

		//Initialize ImageCache and ImageFetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "cache");
		// Lets the memory cache use 25% of the memory available to it.
		cacheParams.setMemCacheSizePercent(0.25f);

		// Two border spacings are subtracted from the screen width. For example, a 1080 px screen
		// with 16 px spacing gives images 1048 px wide.
		int padding=this.getResources().getDimensionPixelSize(R.dimen.bcn_border_spacing)*2;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels-(padding);
		int imageHeight=this.getResources().getDimensionPixelSize(R.dimen.image_height_size);

		mImageFetcher = new ImageFetcher(this, screenWidth,imageHeight );
		mImageFetcher.setLoadingImage(R.drawable.img_thumb_preview);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		//Add fragment to activity
		if (savedInstanceState == null){
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.frame_new_map_source_container, new MapSourceFolderFragment(),MapSourceFolderFragment.class.getSimpleName());
			ft.commit();
		}

	}
	public ImageFetcher getImageFetcher(){
		return this.mImageFetcher;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mImageFetcher!=null){
			mImageFetcher.closeCache();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		//Handle home action.
		if (item.getItemId() == android.R.id.home) {
			FragmentManager manager=getSupportFragmentManager();
			// With an empty back stack, home falls through to the superclass handling.
			if(manager.getBackStackEntryCount()>0){
				manager.popBackStack();
				return true;
			}
		} else if (item.getItemId() == R.id.menu_custom_map_source) {
			Intent intent = new Intent(this, CustomMapSourceListActivity.class);
			startActivity(intent);
			finish();//close the activity
		} else if (item.getItemId() == R.id.menu_prebuilt_map_source) {
					Intent intent = new Intent(this, MobileAtlasExplorer.class);
					startActivity(intent);

					finish();
		}
		else if (item.getItemId() == R.id.menu_old_map_source){
			// The menu item id is used as the result code, telling the caller the old map source
			// was chosen.
			this.setResult(R.id.menu_old_map_source);
			finish();
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_map_source_menu, menu);

		return true;
	}


}
