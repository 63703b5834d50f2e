/*
 * Builds one intro slider page. The position picks page 1, 2 or 3, and when
 * ThemeHelper.isAppId26() is true, pages 2 and 3 become a transparent view carrying the touch
 * listener. After inflation, any login or register button found in the page forwards its clicks to
 * the hosting ScreenSlidePagerActivity.
 */
package com.fenvaza.mallcomm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.oneview.R;

/**
 * A single page of the intro slider shown by {@link ScreenSlidePagerActivity}.
 * The layout is chosen from the "position" argument.
 */
public class ScreenSlidePageFragment extends Fragment {

    /**
     * Must be set by the host before the view is created. Only transparent pages receive it, at
     * inflation, so a later change does not reach a page that is already built.
     */
    View.OnTouchListener touchListener;
    View pageView;

    View inflateTransparentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(
                R.layout.activity_kenburns_transparent_view, container, false);
        if( null != touchListener )
            rootView.setOnTouchListener(touchListener);
        return rootView;
    }

    public void setTouchListener(View.OnTouchListener listener){
        touchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Requires arguments to be set; a missing position reads as 0, which shows page 1.
        int page = getArguments().getInt("position");
        // Inflate a different screen based on position
        switch( page + 1) {
            case 2:
                if( ThemeHelper.isAppId26() )
                    pageView = inflateTransparentView(inflater, container);
                else {
                    pageView = inflatePage2(inflater, container);
                }
                break;
            case 3:
                if( ThemeHelper.isAppId26() )
                    pageView = inflateTransparentView(inflater, container);
                else {
                    pageView = inflatePage3(inflater, container);
                }
                break;
            default:
                pageView = inflatePage1(inflater, container);
                break;
        }

        try {
            // A layout without the button yields null and is skipped. Each button has its own try,
            // so a failure while wiring login still lets register be wired.
            View loginButton = pageView.findViewById(R.id.login_button);
            if (null != loginButton) {
                loginButton.setOnClickListener((View view) -> {
                    // The activity is looked up at click time, so a click while detached or under
                    // another host does nothing.
                    FragmentActivity activity = getActivity();
                    if( activity instanceof ScreenSlidePagerActivity) {
                        ((ScreenSlidePagerActivity)activity).goToLogin(view);
                    }
                });
            }
        } catch( Exception ex ) {
            MallcommApplication.reportException(ex);
        }
        try {
            View registerButton = pageView.findViewById(R.id.register_button);

            if( null != registerButton ) {
                registerButton.setOnClickListener((View view) -> {
                    FragmentActivity activity = getActivity();
                    if( activity instanceof ScreenSlidePagerActivity) {
                        ((ScreenSlidePagerActivity)activity).goToRegister(view);
                    }
                });
            }
        } catch( Exception ex ) {
            MallcommApplication.reportException(ex);
        }
        return pageView;
    }

    /**
     * The cast needs a layout whose root is a ViewGroup.
     */
    ViewGroup inflatePage1(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page1, container, false);
        return rootView;
    }
    ViewGroup inflatePage3(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page3, container, false);

        return rootView;
    }
    ViewGroup inflatePage2(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page2, container, false);
        return rootView;
    }

}
