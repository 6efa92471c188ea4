/*
 * Shows a scrolling list of camera help entries handed in when the fragment is made.
 * createInstance stores the HelpItem list in the fragment arguments, onViewCreated reads it back
 * and gives it to HelpAdapter, and the adapter fills one help_item row per entry, hiding the title
 * and description that an item leaves NOT_SET. HelpItem is Parcelable so the list can live in a
 * Bundle, and its Parcel constructor must read fields in the same order that writeToParcel writes
 * them.
 */
package com.torbedor.idsmart.ui.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.idsmart.R;

import java.util.ArrayList;
import java.util.List;

public class CameraHelpFragment extends Fragment {
    public static final String TAG = CameraHelpFragment.class.getSimpleName();

    private static final String ARG_CONTENT = TAG + ".content";

    /**
     * Use this factory rather than the constructor, because onViewCreated expects the list under
     * ARG_CONTENT. Fragment arguments are kept when the system recreates the fragment, so the list
     * comes back without extra state saving.
     */
    public static CameraHelpFragment createInstance(ArrayList<HelpItem> content) {
        CameraHelpFragment fragment = new CameraHelpFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_CONTENT, content);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Precondition: the fragment was built by createInstance. Otherwise there are no arguments
        // to read the list from.
        ArrayList<HelpItem> items = getArguments().getParcelableArrayList(ARG_CONTENT);

        HelpAdapter adapter = new HelpAdapter(getActivity(), items);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
    }

    private static class HelpAdapter extends ArrayAdapter<HelpItem> {
        public HelpAdapter(Context context, List<HelpItem> objects) {
            // The -1 layout id is never used, because getView inflates help_item itself.
            super(context, -1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the ListView has no recycled row to pass in. Because
            // rows are reused, every view below is set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.help_item, parent, false);
            }

            HelpItem item = getItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.title);
            // Title and description are hidden when NOT_SET, and shown again when a reused row
            // gets an item that has them. The icon is shown only beside a title.
            if (item.getTitleResId() != HelpItem.NOT_SET) {
                title.setVisibility(View.VISIBLE);
                title.setText(item.getTitleResId());
                title.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
            } else {
                title.setVisibility(View.GONE);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            // The image is set without a NOT_SET check, so every item needs a real image resource.
            image.setImageResource(item.getImageResId());

            TextView description = (TextView) convertView.findViewById(R.id.description);
            if (item.getDescriptionResId() != HelpItem.NOT_SET) {
                description.setVisibility(View.VISIBLE);
                description.setText(item.getDescriptionResId());
            } else {
                description.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    public static class HelpItem implements Parcelable {
        /**
         * Marks the title, icon or description as absent. The two-argument constructor uses it for
         * title and icon, so those items show only an image and a description.
         */
        static final int NOT_SET = -1;

        private final int mTitleResId;
        private final int mIconResId;
        private final int mImageResId;
        private final int mDescriptionResId;

        public HelpItem(int imageResId, int descriptionResId) {
            this(NOT_SET, NOT_SET, imageResId, descriptionResId);
        }

        public HelpItem(int titleResId, int iconResId, int imageResId, int descriptionResId) {
            mTitleResId = titleResId;
            mIconResId = iconResId;
            mImageResId = imageResId;
            mDescriptionResId = descriptionResId;
        }

        /**
         * Fields are read in the order writeToParcel writes them: description, icon, image, title.
         * If one order changes and the other does not, the values are swapped silently.
         */
        public HelpItem(Parcel in) {
            mDescriptionResId = in.readInt();
            mIconResId = in.readInt();
            mImageResId = in.readInt();
            mTitleResId = in.readInt();
        }

        public int getIconResId() {
            return mIconResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getImageResId() {
            return mImageResId;
        }

        public int getDescriptionResId() {
            return mDescriptionResId;
        }

        @Override
        public int describeContents() {
            // Zero because the parcel holds only ints and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mDescriptionResId);
            dest.writeInt(mIconResId);
            dest.writeInt(mImageResId);
            dest.writeInt(mTitleResId);
        }

        /**
         * Bundle.getParcelableArrayList uses this creator to rebuild each item from its parcel.
         */
        public static final Parcelable.Creator<HelpItem> CREATOR = new Creator<HelpItem>() {
            @Override
            public HelpItem createFromParcel(Parcel source) {
                return new HelpItem(source);
            }

            @Override
            public HelpItem[] newArray(int size) {
                return new HelpItem[size];
            }
        };
    }
}
