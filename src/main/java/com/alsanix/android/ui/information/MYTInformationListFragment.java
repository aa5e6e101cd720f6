/*
 * Lists app pages: the top-level pages from the application model in the preferred info-page
 * language, or the child pages of the page held in the arguments. For a page, its title and HTML
 * body form a header above the list that cannot be selected. A tap replaces this fragment in its
 * own container with a new instance for the tapped page and adds it to the back stack, so Back
 * walks up the page tree.
 */
package com.alsanix.android.ui.information;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app pages in the preferred language. A tap opens the page in its place: its title and
 * body above the list of its child pages.
 */
public class MYTInformationListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String PAGE_EXTRA = "page_extra";

    /**
     * In the same order as the rows after any header; onItemClick indexes into it.
     */
    private List<MYTAppPage> mPages;

    public static MYTInformationListFragment newInstance()
    {
        return newInstance(null);
    }

    /**
     * A null page means the top level; pages below the top are created only from onItemClick.
     */
    private static MYTInformationListFragment newInstance(@Nullable MYTAppPage page)
    {
        Bundle args = new Bundle();
        args.putSerializable(PAGE_EXTRA, page);
        MYTInformationListFragment fragment = new MYTInformationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MYTAppPage page = (MYTAppPage) getArguments().getSerializable(PAGE_EXTRA);
        ListView listView = (ListView) inflater.inflate(R.layout.start_list_fragment, container, false);
        if (page == null)
        {
            mPages = MYTApplication.getApplicationModel().getAppPages(MYTUtil.getPreferredInfoPageLanguage());
        }
        else
        {
            mPages = page.getChildPages();
            View header = inflater.inflate(R.layout.start_information_header, listView, false);
            ((TextView) header.findViewById(R.id.title_textview)).setText(page.mTitle);
            ((TextView) header.findViewById(R.id.body_textview)).setText(Html.fromHtml(page.mBody));
            // Passing false makes the header unselectable, but it still takes list position 0.
            listView.addHeaderView(header, null, false);
        }

        List<String> titles = new ArrayList<>();
        for (MYTAppPage childPage : mPages)
        {
            titles.add(childPage.mTitle);
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Clicked positions include header rows, so they are shifted back; for example with one
        // header the first page is at position 1 and index 0.
        MYTAppPage page = mPages.get(position - ((ListView) parent).getHeaderViewsCount());
        // getId() is the container this fragment sits in, so the child page replaces it wherever
        // it is hosted, through the same manager that added it.
        getFragmentManager().beginTransaction().replace(getId(), newInstance(page)).addToBackStack(null).commit();
    }
}
