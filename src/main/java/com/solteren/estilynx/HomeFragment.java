/*
 * Shows the home screen as a WebView that loads a local HTML information page when that file
 * exists in the info directory. The fragment takes its title from its arguments and requires a
 * hosting Activity to implement OnFragmentInteractionListener. It installs a WebViewClient that
 * turns the app's own "estilynx:" links into MainActivity navigation and opens web links outside
 * the app.
 */
package com.solteren.estilynx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.solteren.estilynx.free.R;

import java.io.File;

public class HomeFragment extends Fragment {
    private static final String ARG_PARAM1 = "param";

    private String title;
    private OnFragmentInteractionListener listener;
    private View rootView = null;

    /**
     * Stores the title under ARG_PARAM1 so onCreate can read it back, also when the fragment is
     * recreated from its saved arguments.
     */
    public static HomeFragment newInstance(String title) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is checked; any other context leaves listener null without
        // error.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity instanceof OnFragmentInteractionListener) {
                this.listener = (OnFragmentInteractionListener) activity;
                return;
            }
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.title = getArguments().getString(ARG_PARAM1);
        }
    }

    class EstilynxWebViewClient extends WebViewClient {
        EstilynxWebViewClient() {
        }

        // Handles the app's own "estilynx:" links and opens http(s) links in an external browser
        public boolean handleUrl(WebView view, String url) {
            if (url.equals("estilynx:list")) {
                view.stopLoading();
                MainActivity.navigateTo(R.id.nav_estimates);
                return true;
            } else if (url.equals("estilynx:setting")) {
                view.stopLoading();
                MainActivity.navigateTo(R.id.nav_setting);
                return true;
            } else if (url.equals("estilynx:help")) {
                view.stopLoading();
                MainActivity.navigateTo(R.id.nav_help);
                return true;
            } else if (url.equals("estilynx:store")) {
                view.stopLoading();
                DataStore.openStorePage();
                return true;
            } else if (!url.contains("http://") && !url.contains("https://")) {
                return false;
            } else {
                // Web links are stopped in the WebView and handed to an ACTION_VIEW intent, so
                // they open in whatever app handles them.
                view.stopLoading();
                HomeFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(this.title);
        this.rootView = inflater.inflate(R.layout.fragment_home, container, false);
        MainActivity.setActionButtonVisible(View.GONE);
        // If the info page file is absent, the WebView is left without content.
        if (new File(DataStore.getInfoDir() + "/information_android_v1.html").exists()) {
            WebView webView = this.rootView.findViewById(R.id.webView);
            // File access is enabled because the page is loaded from a file: URL.
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(new EstilynxWebViewClient());
            webView.loadUrl("file://" + DataStore.getInfoDir() + "/information_android_v1.html");
        }
        // Clears the key listener held on MainActivity, so none stays set while this screen is
        // shown.
        MainActivity.keyListener = null;
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the destroyed view hierarchy is not kept alive.
        this.rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
    }
}
