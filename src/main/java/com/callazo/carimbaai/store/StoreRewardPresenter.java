/*
 * Looks up the reward of one store: it queries the first CardTemplate whose belongsTo points at
 * that store, then passes its reward description and icon to the attached view, or reports a
 * connection error.
 */
package com.callazo.carimbaai.store;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SessionAwareGetCallback;
import com.parse.objects.CardTemplate;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;

public class StoreRewardPresenter extends Presenter<StoreRewardPresenter.StoreRewardView> {

   // region View

   public interface StoreRewardView extends PresenterView {
      void showReward(String rewardDescription, int rewardIcon);
      void showConnectionError();
   }

   // endregion

   /** Loads reward description for store */
   public void loadReward(String storeId) {
      // Builds a pointer that holds only the id, with no fetch, so the query can compare belongsTo
      // against it.
      ParseObject store = ParseObject.createWithoutData("Store", storeId);
      ParseQuery<CardTemplate> query = ParseQuery.getQuery("CardTemplate");
      query.whereEqualTo("belongsTo", store);
      // Tries the network first and falls back to the cached result if that fails.
      query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
      query.getFirstInBackground(new SessionAwareGetCallback<CardTemplate>() {

         public void handleTemplate(CardTemplate template, ParseException e) {
            StoreRewardView view = getView();
            // Results that arrive after the view has detached are dropped. A null template,
            // whether from a failed request or from no matching template, is shown as a connection
            // error; the exception itself is not examined.
            if (view != null) {
               if (template != null) {
                  view.showReward(template.getRewardDescription(), template.getRewardIcon());
               } else {
                  view.showConnectionError();
               }
            }
         }

         @Override
         public void getDone(CardTemplate object, ParseException e) {
             handleTemplate(object, e);
         }
      });
   }
}
