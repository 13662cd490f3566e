/*
 * Keeps an optional name alongside an ArrayList of Container entries and adds id-based helpers
 * that each scan the list from the start. Lookups return the first element whose id matches, and
 * the two id-list builders and the name-list builder copy one value per element in list order.
 */
package com.zenredor.util.model;

import com.zenredor.util.retrofit.models.Container;

import java.util.ArrayList;

public class CommunityList extends ArrayList<Container>{
    private String name;

    public CommunityList() {
    }

    public CommunityList(String name) {
        this.name = name;
    }
    /**
     * Copies the elements of someList after setting the name; the source list itself is not
     * changed.
     */
    public CommunityList(String name, CommunityList someList) {
        this.name = name;
        this.addAll(someList);
    }

    public Container getById(int id) {
        for (Container someModel:this) {
            if (someModel.getId() == id) return someModel;
        }
        return null;
    }

    public void disableAllSwipables(){
    }
    public void enableSwipeById(int id, boolean enable){
    }

    public ArrayList<Integer> getSwipeEnabledCommunitiesIds(){
        ArrayList<Integer> items = new ArrayList<>();
            for(Container sc: this){
                items.add(sc.getId());
            }

        return items;
    }
    public ArrayList<String> getSwipeEnabledCommunitiesNames(){
        ArrayList<String> items = new ArrayList<>();
        for(Container sc: this){
            items.add(sc.getName());
        }
        return items;
    }
    public ArrayList<Integer> getAllCommunitiesIds(){
        ArrayList<Integer> items = new ArrayList<>();
        for(Container sc: this){
            items.add(sc.getId());
        }
        return items;
    }

    /**
     * Returns right after the first removal, which stops the for-each from going on over a list it
     * just changed and throwing ConcurrentModificationException; any later entries with the same
     * id stay.
     */
    public boolean removeById(long id) {
        for (Container mUser:this) {
            if (mUser.getId() == id) {
                this.remove(mUser);
                return true;
            }
        }
        return false;
    }

    public boolean hasId(long id) {
        for (Container mUser: this) {
            if (mUser.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
