package com.garsanex.offerwall;

/** One offer of the offer wall, as the server answers it. */
public class OfferObj {
    public String windowTitle;
    public String name;
    public String terms;
    public int cost;
    public int amount;
    public String buttonText;
    public String appURL;
    public String iconURL;
    public String description;
    public int maxTimesToDisplay;
}
