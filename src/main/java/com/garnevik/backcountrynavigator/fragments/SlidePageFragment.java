/*
 * Renders one help page. The string resource named by the "stringref" argument is parsed as HTML
 * into a TextView with tappable links. Each embedded image name is resolved either through a theme
 * attribute or directly by drawable name.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class SlidePageFragment extends Fragment {
    private TextView tvContent;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        // The arguments must exist and hold "stringref". getIdentifier returns 0 for an unknown
        // name, and getString(0) then throws Resources.NotFoundException.
        String str = args.getString("stringref");
        final int resNum = getResources().getIdentifier(str, "string", getActivity().getPackageName());
        // Inflated with a null parent, so the root's own layout parameters are not applied here.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_help_slidepage, null);
        tvContent = rootView.findViewById(R.id.tv_help_content);
        // Without LinkMovementMethod, links in the HTML would be styled but not tappable.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText( Html.fromHtml(getString(resNum),
                        new Html.ImageGetter() {
                            @Override
                        public Drawable getDrawable(String source)
                        {
                            Drawable d = null;
                            int id = 0;
                            String packageName = getActivity().getPackageName();
                            int opt;
                            // A nonzero id means the theme declares an attribute with the image's
                            // name.
                            opt = getResources().getIdentifier(source, "attr", packageName);
                            if (opt != 0) {
                                try {
                                    // Names starting with "icon" are resolved to whatever drawable
                                    // the current theme assigns to that attribute. Other matching
                                    // names fall back to a drawable of the same name.
                                    if (source.startsWith("icon")) {
                                        // Themed icons are resolved through the style attribute
                                        id = ThemeHelper.getInstance().getStyleAttributeResourceId(getActivity(),opt);
                                    } else {
                                        id = getResources().getIdentifier(source, "drawable", packageName);
                                    }
                                } catch(Exception e) {
                                    // A failed theme lookup is logged and leaves id at 0, so that
                                    // image is left out rather than breaking the whole page.
                                    Log.e(SlidePageFragment.class.getSimpleName(), e.getMessage());
                                    id = 0;
                                }
                            } else  {
                                id = getResources().getIdentifier(source, "drawable", packageName);
                            }
                            // With id 0, null is returned. Bounds must be set because a Drawable's
                            // bounds start empty, and without them the inline image would be drawn
                            // at zero size.
                            if (id != 0) {
                                d = getResources().getDrawable(id);
                                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            }

                            return d;
                        }
                }
                        ,null)
        );
        return rootView;
    }
}
