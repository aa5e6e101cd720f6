package nz.co.meldavia.android.util;

import android.text.InputFilter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p><code>JSAWidgetUtil</code> is a utility class providing Android widget-related helper services.</p>
 * 
 */
public class JSAWidgetUtil
{
    /**
     * Sets the maximum number of input characters for the specified text field.
     * @param textView the TextView object to constrain to the max length
     * @param maxLength the maximum number of allowed characters for input
     */
    
	public void setMaxLength(TextView textView, int maxLength) 
	{
		// Existing non-length filters are kept in their order, and any previous LengthFilter is
		// dropped so only one limit applies.
		List<InputFilter> filterList = new ArrayList<InputFilter>();
	
		if (textView.getFilters() != null) 
		{
			for (InputFilter filter : textView.getFilters()) 
			{
				if (!(filter instanceof InputFilter.LengthFilter))
				{
					filterList.add(filter);
				}
			}
		}
	
		// The new length limit is always added last. This is an instance method, so it needs an
		// instance of the class to call.
		filterList.add(new InputFilter.LengthFilter(maxLength));
		textView.setFilters(JSAArrayUtil.toArray(filterList, InputFilter.class));
	}

}
