/*
 * Builds a form screen at runtime from a JSON description fetched over the network. onCreateView
 * binds the header, main and footer containers and starts the request. When the response is a
 * String, it is parsed into a BREDUIFormStep, and generateViews turns each listed component into a
 * compound view through getViewForComponent, appending it to the matching container in list order.
 * Failures are ignored, so the containers simply stay empty.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BREDUIFormStep;
import fr.galsavio.fr.ui.views.components.BREDCompoundButton;
import fr.galsavio.fr.ui.views.components.BREDCompoundCheckGroup;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.ui.views.components.BREDCompoundDoubleLabel;
import fr.galsavio.fr.ui.views.components.BREDCompoundField;
import fr.galsavio.fr.ui.views.components.BREDCompoundLabel;
import fr.galsavio.fr.ui.views.components.BREDCompoundSlider;
import fr.galsavio.fr.ui.views.components.BREDCompoundStepper;
import fr.galsavio.fr.ui.views.components.BREDCompoundView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.List;

public class GenericSubscriptionFragment extends BREDFragment
{
  private LinearLayout headerLayout;
  private LinearLayout mainLayout;
  private LinearLayout footerLayout;

  public GenericSubscriptionFragment()
  {

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_generic_subscription, container, false);

    headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
    mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
    footerLayout = (LinearLayout) view.findViewById(R.id.footerLayout);

    // The request runs each time the view is created, and its components are added to the freshly
    // inflated containers.
    getSouscription();

    return view;
  }

  private void getSouscription()
  {
    // The URL is fixed. Only String results are handled, and any other result type or a failure
    // leaves the screen empty with no message.
    BREDVolleyApiClient.getInstance().getStringRequest("https://forms-storage.example/test/souscription.json", new Callback()
    {
      @Override
      public void success(Object result)
      {
        if (result instanceof String)
        {
          // generateViews returns early on a null step, so a parse that yields null adds nothing.
          BREDUIFormStep subscription = BREDUIFormStep.fromJSONString((String) result);
          generateViews(subscription);
        }
      }

      @Override
      public void failure(BREDError error)
      {

      }
    });
  }

  private void generateViews(BREDUIFormStep formStep)
  {
    if (formStep == null)
    {
      return;
    }

    // Each of the three lists is optional; a null list is skipped, and so is any component for
    // which no view could be built.
    if (formStep.headerComponentList != null)
    {
      for (int i = 0; i < formStep.headerComponentList.size(); i++)
      {
        BREDUIComponent component = formStep.headerComponentList.get(i);

        View view = getViewForComponent(component);
        if (view != null)
        {
          headerLayout.addView(view);
        }
      }
    }

    if (formStep.bodyComponentList != null)
    {
      for (int i = 0; i < formStep.bodyComponentList.size(); i++)
      {
        BREDUIComponent component = formStep.bodyComponentList.get(i);

        View view = getViewForComponent(component);
        if (view != null)
        {
          mainLayout.addView(view);
        }
      }
    }

    if (formStep.footerComponentList != null)
    {
      for (int i = 0; i < formStep.footerComponentList.size(); i++)
      {
        BREDUIComponent component = formStep.footerComponentList.get(i);

        View view = getViewForComponent(component);
        if (view != null)
        {
          footerLayout.addView(view);
        }
      }
    }
  }

  /**
   * Maps the component type to its compound view, passes the model to it through setComponent, and
   * returns null for types with no case. Callers skip those null results. BUIDate is the only type
   * whose view also receives the child fragment manager.
   */
  private View getViewForComponent(BREDUIComponent component)
  {
    BREDCompoundView compoundView = null;

    switch (component.type)
    {
      case BUILabel:
      {
        compoundView = new BREDCompoundLabel(getActivity());
      }
      break;
      case BUIDoubleLabel:
      {
        compoundView = new BREDCompoundDoubleLabel(getActivity());
      }
      break;
      case BUIStepper:
      {
        compoundView = new BREDCompoundStepper(getActivity());
      }
      break;
      case BUISlider:
      {
        compoundView = new BREDCompoundSlider(getActivity());
      }
      break;
      case BUICheckGroup:
      {
        compoundView = new BREDCompoundCheckGroup(getActivity());
      }
      break;
      case BUIField:
      {
        compoundView = new BREDCompoundField(getActivity());
      }
      break;
      case BUIButton:
      {
        compoundView = new BREDCompoundButton(getActivity());
      }
      break;
      case BUIDate:
      {
        compoundView = new BREDCompoundDate(getActivity(), getChildFragmentManager());
      }
      break;
      default:
        break;
    }

    if (compoundView != null)
    {
      compoundView.setComponent(component);
    }

    return compoundView;
  }
}
