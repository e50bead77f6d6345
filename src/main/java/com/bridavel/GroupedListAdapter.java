/*
 * Backs an ExpandableListView from a list of key-to-children entries: each entry is one group, its
 * key is the group object and its list holds the children. Positions index straight into that
 * list, and ids are the positions themselves. Observers registered through the shared
 * DataSetObservable hear of changes only through notifyGroupsChanged, which clearGroups calls and
 * addGroup does not. Three layout resource ids and an inflater are stored for subclasses to use.
 */
package com.bridavel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.widget.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GroupedListAdapter<A, B>
  implements ExpandableListAdapter
{
  public List<Map.Entry<A, List<B>>> groups = new ArrayList<>();
  public final DataSetObservable dataSetObservable = new DataSetObservable();
  public final Context context;
  public final Integer groupLayoutRes;
  public final Integer childLayoutRes;
  public final Integer extraLayoutRes;
  public final LayoutInflater layoutInflater;
  
  public GroupedListAdapter(Context context, int groupLayoutRes, int childLayoutRes, int extraLayoutRes)
  {
    this.context = context;
    groups = new ArrayList<>();
    this.groupLayoutRes = Integer.valueOf(groupLayoutRes);
    this.childLayoutRes = Integer.valueOf(childLayoutRes);
    this.extraLayoutRes = Integer.valueOf(extraLayoutRes);
    layoutInflater = (LayoutInflater)context.getSystemService("layout_inflater");
  }
  
  /**
   * Does not notify observers, so call notifyGroupsChanged after adding or attached views keep
   * showing the old data.
   */
  public void addGroup(Map.Entry<A, List<B>> group)
  {
    getGroups().add(group);
  }
  
  public void clearGroups()
  {
    getGroups().clear();
    notifyGroupsChanged();
  }
  
  public Integer getExtraLayoutRes()
  {
    return extraLayoutRes;
  }
  
  public DataSetObservable getDataSetObservable()
  {
    return dataSetObservable;
  }
  
  public Integer getGroupLayoutRes()
  {
    return groupLayoutRes;
  }
  
  public Integer getChildLayoutRes()
  {
    return childLayoutRes;
  }
  
  public List<Map.Entry<A, List<B>>> getGroups()
  {
    return groups;
  }
  
  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    // Looks up the group's entry, then its child list: with groups [(A,[x,y]),(B,[z])],
    // getChild(1, 0) returns z, and a position outside either list throws from List.get.
    return getGroups().get(groupPosition).getValue().get(childPosition);
  }
  
  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    // The child's position is its id, so ids are unique only within one group and change if
    // children are reordered.
    return Integer.valueOf(childPosition).longValue();
  }
  
  @Override
  public int getChildrenCount(int groupPosition)
  {
    return getGroups().get(groupPosition).getValue().size();
  }
  
  @Override
  public Object getGroup(int groupPosition)
  {
    return getGroups().get(groupPosition).getKey();
  }
  
  @Override
  public int getGroupCount()
  {
    return getGroups().size();
  }
  
  @Override
  public long getGroupId(int groupPosition)
  {
    return Integer.valueOf(groupPosition).longValue();
  }
  
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    return true;
  }
  
  public void notifyGroupsChanged()
  {
    getDataSetObservable().notifyChanged();
  }
  
  @Override
  public boolean areAllItemsEnabled()
  {
    return true;
  }
  
  @Override
  public boolean hasStableIds()
  {
    return true;
  }
  
  @Override
  public boolean isEmpty()
  {
    // Counts groups only, so a single group with no children still makes the adapter non-empty.
    return getGroups().size() == 0;
  }
  
  @Override
  public void onGroupCollapsed(int groupPosition) {}
  
  @Override
  public void onGroupExpanded(int groupPosition) {}
  
  @Override
  public void registerDataSetObserver(DataSetObserver observer)
  {
    getDataSetObservable().registerObserver(observer);
  }
  
  @Override
  public void unregisterDataSetObserver(DataSetObserver observer)
  {
    getDataSetObservable().unregisterObserver(observer);
  }
  
  // Packs the group id and child id into one combined id
  @Override
  public long getCombinedChildId(long groupId, long childId)
  {
    // Example: group 2, child 5 gives 20005.
    return groupId * 10000L + childId;
  }
  
  @Override
  public long getCombinedGroupId(long groupId)
  {
    // Negative, so it never equals a child's combined id: group 3 gives -4.
    return -1L - groupId;
  }
}
