/*
 * Shows saved search conditions as a tappable list and opens the matching list screen when a row
 * is tapped. The two-argument constructor, or Factory.create, stores the session and the entries.
 * onCreateView inflates the layout, then onViewCreated turns the entries into row maps with
 * buildSearchItems, gives them to a SearchResultAdapter and registers a click listener. Each row
 * map carries the keys title, function, id and flag. The listener reads function to choose the
 * target activity and passes id and flag on as extras, and it needs the session only to start that
 * activity.
 */
package app.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.ne.lanretix.ks.android.SfaCustomerList;
import jp.ne.lanretix.ks.android.SfaGoodsList;
import jp.ne.lanretix.ks.android.SfaManagerList;
import jp.ne.lanretix.ks.android.SfaNegotiationList;
import jp.ne.lanretix.ks.android.SfaReportList;

import app.xml.CompanySearchParser;
import app.form.LoginSession;

public final class SearchListFragment extends Fragment {

  /**
   * These are the entries to show. The two-argument constructor stores the caller's list itself
   * rather than a copy, so later changes to that list are visible to buildSearchItems.
   */
  public List<CompanySearchParser.SearchEntry> items;
  /**
   * This session starts the target activity on a row click. It stays null after the no-argument
   * constructor, and tapping a row with a supported function then throws NullPointerException.
   */
  public LoginSession comIns;

  /**
   * A shared factory instance; the null passed here goes to the marker constructor, which ignores
   * it.
   */
  public static final SearchListFragment.Factory FACTORY = new SearchListFragment.Factory(null);

  /**
   * Used when the system recreates the fragment. The list starts empty.
   */
  public SearchListFragment() {
    // With an empty list, buildSearchItems produces only the placeholder row.
    items = new ArrayList<>();
  }


  public SearchListFragment(LoginSession mContenxt,List<CompanySearchParser.SearchEntry> datas) {
    // Both arguments are checked here, so a null fails at construction and not later during
    // rendering or a click.
    Objects.requireNonNull(mContenxt, "comIns");
    Objects.requireNonNull(datas, "datas");
    items = datas;
    this.comIns = mContenxt;
  }


  @Override
  public void onViewCreated(View view, Bundle bundle) {
    Objects.requireNonNull(view, "view");
    super.onViewCreated(view, bundle);
    Context hostContext = getContext();
    // The fragment must be attached at this point; without a host context it throws at once.
    if (hostContext == null) {
      throw new NullPointerException();
    }

    Objects.requireNonNull(hostContext, "this.context!!");
    // The divider uses the application context, while the layout manager below uses the fragment's
    // own context.
    Context context = hostContext.getApplicationContext();
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, 1);
    RecyclerView recyclerView = (RecyclerView) view.findViewById(jp.ne.lanretix.ks.android.R.id.recycler_view);
    // The row maps are built once each time the view is created, from whatever the entries are at
    // that moment.
    ArrayList<Map<String, String>> searchItems = this.buildSearchItems();
    final SearchResultAdapter mAdapter = new SearchResultAdapter(searchItems);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(dividerItemDecoration);
    Objects.requireNonNull(recyclerView, "recyclerView");

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(mAdapter);

    mAdapter.setClickListener(new SearchResultAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position, Map<String, String> data) {
        Objects.requireNonNull(view, "view");
        Objects.requireNonNull(data, "data");
        // The placeholder row has an empty id, so tapping it does nothing; every other row goes
        // through the dispatch on function.
        if (!Objects.equals(data.get("id"), "")) {
          Intent intent;
          LoginSession mContext;
          // Each supported function opens its own list activity and passes the condition id and
          // flag as extras. The sfa_report, ks_customer, ks_manager and goods rows also set
          // is_search_list.
          if (Objects.equals(data.get("function"), "sfa_report")) {
            intent = (new Intent(SearchListFragment.this.getContext(), SfaReportList.class)).addFlags(268435456);
            intent.putExtra("is_search_list", true);
            intent.putExtra("cmn_t_search_condition_id", data.get("id"));
            intent.putExtra("cmn_t_search_condition_flag", data.get("flag"));
            mContext = SearchListFragment.getComIns(SearchListFragment.this);
            if (mContext == null) {
              throw new NullPointerException();
            }
          } else if (Objects.equals(data.get("function"), "ks_customer")) {
            intent = (new Intent(SearchListFragment.this.getContext(), SfaCustomerList.class)).addFlags(268435456);
            intent.putExtra("is_search_list", true);
            intent.putExtra("cmn_t_search_condition_id", data.get("id"));
            intent.putExtra("cmn_t_search_condition_flag", data.get("flag"));
            mContext = SearchListFragment.getComIns(SearchListFragment.this);
            if (mContext == null) {
              throw new NullPointerException();
            }
          } else if (Objects.equals(data.get("function"), "ks_manager")) {
            intent = (new Intent(SearchListFragment.this.getContext(), SfaManagerList.class)).addFlags(268435456);
            intent.putExtra("is_search_list", true);
            intent.putExtra("cmn_t_search_condition_id", data.get("id"));
            intent.putExtra("cmn_t_search_condition_flag", data.get("flag"));
            mContext = SearchListFragment.getComIns(SearchListFragment.this);
            if (mContext == null) {
              throw new NullPointerException();
            }
          } else if (Objects.equals(data.get("function"), "goods")) {
            intent = (new Intent(SearchListFragment.this.getContext(), SfaGoodsList.class)).addFlags(268435456);
            intent.putExtra("is_search_list", true);
            intent.putExtra("cmn_t_search_condition_id", data.get("id"));
            intent.putExtra("cmn_t_search_condition_flag", data.get("flag"));
            mContext = SearchListFragment.getComIns(SearchListFragment.this);
            if (mContext == null) {
              throw new NullPointerException();
            }
          } else {
            // Any function other than the five handled values returns without starting an
            // activity.
            if (!Objects.equals(data.get("function"), "negotiation")) {
              return;
            }

            intent = (new Intent(SearchListFragment.this.getContext(), SfaNegotiationList.class)).addFlags(268435456);
            // Negotiation sets is_neg_search_list instead of is_search_list.
            intent.putExtra("is_neg_search_list", true);
            intent.putExtra("cmn_t_search_condition_id", data.get("id"));
            intent.putExtra("cmn_t_search_condition_flag", data.get("flag"));
            mContext = SearchListFragment.getComIns(SearchListFragment.this);
            if (mContext == null) {
              throw new NullPointerException();
            }
          }

          // The chosen intent is launched through the session, together with the host activity,
          // request code 0 and false.
          mContext.startActivityForResultChecked(SearchListFragment.this.getActivity(), intent, 0, false);
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Objects.requireNonNull(inflater, "inflater");
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(jp.ne.lanretix.ks.android.R.layout.sfa_search_list_fragment, container, false);
  }

  /**
   * Orders the entries by their sort value with a nested scan. For each index from 0 to size minus
   * one, it takes the first entry whose sort equals that index, and the scan stops there whether
   * or not that entry's id is supported. Example: three entries sorted 2, 0 and 1 come out as
   * second, third, first. An entry sorted 3 among three entries is never reached, and of two
   * entries both sorted 0 only the earlier one is considered. The cost grows with the square of
   * the list size.
   */
  public final ArrayList<Map<String, String>> buildSearchItems() {
    ArrayList<Map<String, String>> data = new ArrayList<>();
    int count = items.size();

    // Entries are emitted in the order given by their sort value
    for(int index = 0; index < count; ++index) {
      Iterator<CompanySearchParser.SearchEntry> iterator = this.items.iterator();

      while(iterator.hasNext()) {
        CompanySearchParser.SearchEntry item = iterator.next();
        if (item.getSort() != index) {
          continue;
        }

        // Only these five function ids produce a row; any other id leaves no row for that index.
        if (Objects.equals(item.getId(), "sfa_report") || Objects.equals(item.getId(), "ks_customer") || Objects.equals(item.getId(), "ks_manager") || Objects.equals(item.getId(), "goods") || Objects.equals(item.getId(), "negotiation")) {
          Map<String, String> itemData = new LinkedHashMap<>();
          itemData.put("title", item.getName());
          itemData.put("function", item.getId());
          itemData.put("id", item.getConditionId());
          itemData.put("flag", item.getConditionFlag());
          data.add(itemData);
        }
        break;
      }
    }

    // When nothing qualified, one placeholder row is added with a fixed title and an empty
    // function, id and flag, and the click listener skips it.
    if (data.isEmpty()) {
      Map<String, String> empltyItemData = new LinkedHashMap<>();
      empltyItemData.put("title", "絞り込み条件が登録されていません");
      empltyItemData.put("function", "");
      empltyItemData.put("id", "");
      empltyItemData.put("flag", "");
      data.add(empltyItemData);
    }

    return data;
  }

  /**
   * A static accessor that the anonymous click listener uses to read the session.
   */
  public static final LoginSession getComIns(SearchListFragment fragment) {
    return fragment.comIns;
  }

  /**
   * Builds fragments only from a non-null session and entry list; create repeats the constructor's
   * null checks.
   */
  public static final class Factory {
    public Factory() {
    }

    public final SearchListFragment create(LoginSession mContext, List<CompanySearchParser.SearchEntry> datas) {
      Objects.requireNonNull(mContext, "comIns");
      Objects.requireNonNull(datas, "datas");
      return new SearchListFragment(mContext, datas);
    }

    /**
     * The marker argument is ignored; this constructor only delegates to the no-argument one.
     */
    public Factory(Object marker) {
      this();
    }
  }
}
