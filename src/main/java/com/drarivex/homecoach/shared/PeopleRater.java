/*
 * Shows a percentage as a row of ten person figures, where each figure stands for a 10-point band.
 * The figure is filled fully, partly or not at all. createRater must run first, because it builds
 * and orders the figures that setPercent and updateSpacingAndColor walk.
 */
package com.drarivex.homecoach.shared;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarivex.homecoach.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implementation of the People Rater
 */
public class PeopleRater extends Fragment {
    private View mView;
    final private ArrayList<PeopleRaterPerson> mPeople = new ArrayList<PeopleRaterPerson>();

    @Override
    public View getView(){
        return mView;
    }

    public void createRater(LayoutInflater layoutInflater,
                                   PeopleRaterPerson.PersonSpacing size,
                                   PeopleRaterPerson.PersonColor color,
                                   ViewGroup parent) {
        mView = layoutInflater.inflate(R.layout.homecoach_shared_people_rater, parent);

        LinearLayout personContainer = (LinearLayout)mView.findViewById(R.id.layout_people);

        // Creates ten figures. Each is inflated without a parent and added to the container by
        // hand, and only figures whose view exists are kept.
        for(int i = 0 ; i < 10 ; i++ ) {
            PeopleRaterPerson person = new PeopleRaterPerson();
            person.setSpacingAndColor(size, color);
            person.createPerson(layoutInflater, i, null);

            if(person.getView() != null){
                personContainer.addView(person.getView());
                mPeople.add(person);
            }
        }

        // Sorting by id ensures that list position i matches the i-th 10-point band in setPercent.
        Collections.sort(mPeople, new Comparator<PeopleRaterPerson>() {
            @Override
            public int compare(PeopleRaterPerson lhs, PeopleRaterPerson rhs) {
                return lhs.Id() < rhs.Id() ? -1 : (lhs.Id() > rhs.Id() ? 1 : 0 );
            }
        });
    }

    public void setPercent(int percent) {
        int i = 0;
        for(PeopleRaterPerson person: mPeople){
            // For 37: figures at 0, 10 and 20 are full, the figure at 30 gets 37 % 30 = 7 as 0.7
            // width, and the rest are empty. A percent of exactly 30 leaves the figure at 30
            // empty.
            if(percent >= i + 10)person.setFullWidth();
            else if(percent > i && percent < i + 10){
                int partial = percent;
                // The first figure skips the modulo, since i is 0, and uses the percent itself: 5
                // gives 0.5.
                if(i > 0)partial = percent % i;
                float new_pct = partial / (float)10;
                person.setPctWidth(new_pct);
            } else person.setZeroWidth();
            i += 10;
        }
    }

    public void updateSpacingAndColor(PeopleRaterPerson.PersonSpacing spacing, PeopleRaterPerson.PersonColor color){
        for( PeopleRaterPerson person: mPeople){
            person.setSpacingAndColor(spacing, color);
        }
    }
}
