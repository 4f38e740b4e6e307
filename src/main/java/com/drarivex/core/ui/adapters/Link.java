package com.drarivex.core.ui.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named link: LinkAdapter shows the name and SocialLinkDialogFragment opens the link.
 */
public class Link implements Parcelable {

    private final String mName;
    private final String mLink;

    public Link(String name, String link) {
        mName = name;
        mLink = link;
    }

    private Link(Parcel in) {
        mName = in.readString();
        mLink = in.readString();
    }

    public String getName() {
        return mName;
    }

    public String getLink() {
        return mLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mLink);
    }

    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
