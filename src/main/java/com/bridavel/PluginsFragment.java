/*
 * Shows plugins as cards in a list, switching between loading, error and list views. onResume
 * starts a load each time the fragment resumes, after onCreateView has bound the three views and
 * set the adapter. The load callback rebuilds the adapter with a fixed information card followed
 * by one card per plugin; a plugin card's action launches the plugin if it is installed or opens
 * its store listing if not. Separately, onAttach checks a signed-in user's session and shows a
 * notice dialog when the session fails or no active purchase is found.
 */
package com.bridavel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bridavel.juicessh.models.Plugin;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.views.CardListItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PluginsFragment
  extends Fragment
  implements CardListItem.OnClickListener
{
  public ListView listView;
  public View errorView;
  public View loadingView;
  /**
   * Created with the fragment and reused across loads; each successful load clears and refills it.
   */
  public final CardListAdapter adapter = new CardListAdapter();
  
  public PluginsFragment() {}
  
  public final void loadPlugins()
  {
    // Only the loading view stays visible until one of the callbacks below swaps the views.
    listView.setVisibility(8);
    errorView.setVisibility(8);
    loadingView.setVisibility(0);
    final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
    SessionManager.loadPluginList(getActivity(), new SessionManager.PluginListCallback()
    {
      @Override
      public void onLoaded(List<Plugin> plugins)
      {
        super.onLoaded(plugins);
        // The callback can arrive after the fragment has left its activity, in which case the
        // results are dropped.
        if ((getActivity() == null) || (getActivity().isFinishing())) {
          return;
        }
        adapter.clearItems();
        // Index -2 keeps this fixed card apart from the plugin cards, which count up from 0.
        CardListItem subscriptionItem = new CardListItem(getActivity(), -2);
        subscriptionItem.setTitle(getString(2131820576));
        LinearLayout subscriptionContent = (LinearLayout)inflater.inflate(2131493012, null, false);
        ((TextView)subscriptionContent.findViewById(2131296401)).setText(getString(2131821385));
        subscriptionItem.getPlaceholderText().setVisibility(8);
        subscriptionItem.getImageView().setVisibility(8);
        subscriptionItem.getSubtitleView().setVisibility(8);
        subscriptionItem.replaceContent(subscriptionContent);
        subscriptionItem.setActionText(getString(2131821571));
        subscriptionItem.setActionClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/plugins"));
            i.addFlags(1074266112);
            startActivity(i);
          }
        });
        adapter.addItem(subscriptionItem);
        int pluginIndex = 0;
        for (final Plugin plugin : plugins)
        {
          CardListItem pluginItem = new CardListItem(getActivity(), pluginIndex++);
          pluginItem.setTitle(plugin.getName());
          pluginItem.setSubtitle(plugin.getAuthor());
          pluginItem.showTextResource(2131821082);
          // The icon loads asynchronously into the card itself, which is passed as Picasso's
          // target.
          Picasso.with(getActivity()).load(plugin.getIcon()).into(pluginItem);
          LinearLayout content = (LinearLayout)inflater.inflate(2131493012, null, false);
          ((TextView)content.findViewById(2131296401)).setText(plugin.getDescription());
          pluginItem.replaceContent(content);
          // Install state is read once per load, so a plugin installed later changes its action
          // only after the next load, such as on resume.
          if (plugin.isInstalled(getActivity()))
          {
            pluginItem.setActionText(getString(2131821342));
            pluginItem.setActionClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                if (getActivity() == null) {
                  return;
                }
                Intent launcher = getActivity().getPackageManager().getLaunchIntentForPackage(plugin.getPackageName());
                // A package with no launchable activity gets a toast instead.
                if (launcher != null) {
                  startActivity(launcher);
                } else {
                  Toast.makeText(getActivity(), getString(2131820784), 0).show();
                }
              }
            });
          } else {
            pluginItem.setActionText(getString(2131821187));
            pluginItem.setActionClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                if (getActivity() == null) {
                  return;
                }
                // Opens the market URI for the package; if nothing on the device can handle it, a
                // toast is shown.
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + plugin.getPackageName()));
                i.addFlags(1074266112);
                try
                {
                  startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                  Toast.makeText(getActivity(), getString(2131820852), 0).show();
                }
              }
            });
          }
          adapter.addItem(pluginItem);
        }
        // The views switch only after every card has been added.
        loadingView.setVisibility(8);
        errorView.setVisibility(8);
        listView.setVisibility(0);
      }
      
      @Override
      public void onError()
      {
        super.onError();
        listView.setVisibility(8);
        loadingView.setVisibility(8);
        errorView.setVisibility(0);
        ((TextView)errorView.findViewById(2131296432)).setText(2131821383);
        // Clearing the listener means the error state cannot be retried by tapping, unlike
        // onEmpty.
        errorView.setOnClickListener(null);
      }
      
      @Override
      public void onEmpty()
      {
        super.onEmpty();
        listView.setVisibility(8);
        loadingView.setVisibility(8);
        errorView.setVisibility(0);
        ((TextView)errorView.findViewById(2131296432)).setText(2131821506);
        // Tapping the empty-state view retries the whole load.
        errorView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            PluginsFragment.this.loadPlugins();
          }
        });
      }
    });
  }
  
  public void showAlertDialog(final Activity activity)
  {
    if ((activity == null) || (activity.isFinishing())) {
      return;
    }
    // Posted to the UI thread, so the dialog is built there whichever thread the session callback
    // used.
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new DontShowAgainDialog(activity, activity.getString(2131821399), activity.getString(2131821386)).show();
      }
    });
  }
  
  @Override
  public void onAttach(final Activity activity)
  {
    super.onAttach(activity);
    // Signed-out users skip the check; for signed-in users, either a session error or a user
    // without an active purchase leads to the dialog.
    if (AppSettings.getInstance().isSignedIn()) {
      SessionManager.ensureSession(activity, new SessionManager.SessionCallback()
      {
        @Override
        public void onError(String message)
        {
          super.onError(message);
          showAlertDialog(activity);
        }
        
        @Override
        public void onSuccess(User user)
        {
          super.onSuccess(user);
          if (!PurchaseVerifier.hasActivePurchase(user)) {
            showAlertDialog(activity);
          }
        }
      });
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // loadPlugins uses all three views, so it must not run before this method; onResume comes
    // later in the lifecycle.
    View view = inflater.inflate(2131492900, container, false);
    loadingView = view.findViewById(2131296547);
    errorView = view.findViewById(2131296431);
    listView = ((ListView)view.findViewById(2131296540));
    listView.setAdapter(adapter);
    return view;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Reloading on every resume refreshes the install state after the user returns from the store.
    loadPlugins();
  }
  
  @Override
  public void onItemClick(int index) {}
}
