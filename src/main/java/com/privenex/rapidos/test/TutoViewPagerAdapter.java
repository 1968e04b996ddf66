/*
 * Builds tutorial pager pages from a raw List of PageInfo objects by inflating pager_item for each
 * position. Each text view whose field is null is hidden, and the image is hidden when its
 * resource is 0. The inflated root view is itself the object handed back to the ViewPager, so
 * isViewFromObject and destroyItem compare and remove it directly as a RelativeLayout.
 */
package com.privenex.rapidos.test;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privenex.rapidos.R;

import java.util.List;

public class TutoViewPagerAdapter extends PagerAdapter {

    private Context mContext;
	/**
	 * Raw list; instantiateItem casts each element to PageInfo, so an element of another type
	 * throws ClassCastException.
	 */
	private List mPages;

	public TutoViewPagerAdapter(Context context, List pages) {
        mContext = context;
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast here and in destroyItem requires pager_item's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.pager_item, container, false);

    	ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        TextView title = (TextView) itemView.findViewById(R.id.title);
    	TextView description = (TextView) itemView.findViewById(R.id.description);
        TextView imageTitle = (TextView) itemView.findViewById(R.id.image_title);
        TextView legend = (TextView) itemView.findViewById(R.id.legend);

        PageInfo info = (PageInfo)(mPages.get(position));

        imageView.setImageResource(info.imageRes);
        title.setText(info.title);
        description.setText(info.description);
        imageTitle.setText(info.imageTitle);
        legend.setText(info.legend);

        // Resource id 0 marks a page without an image, so the view is collapsed instead of leaving
        // an empty gap.
        if (info.imageRes == 0)
            imageView.setVisibility(View.GONE);

        if (info.title == null)
            title.setVisibility(View.GONE);

        if (info.description == null)
            description.setVisibility(View.GONE);

        if (info.imageTitle == null)
            imageTitle.setVisibility(View.GONE);

        if (info.legend == null)
            legend.setVisibility(View.GONE);



        // A PagerAdapter must attach the page itself; the ViewPager does not add the returned
        // view.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }


}
