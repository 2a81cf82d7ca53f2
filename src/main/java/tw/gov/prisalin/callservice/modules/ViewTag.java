/*
 * Holds references to two TextViews and one ImageView, all set once by the constructor and read
 * directly through package-private fields.
 */
package tw.gov.prisalin.callservice.modules;

import android.widget.ImageView;
import android.widget.TextView;

class ViewTag
{  
	TextView name;
	ImageView btn_news;
    TextView push_date;
    public ViewTag(TextView name, ImageView btn_news, TextView push_date) {  	
        this.name = name;
        this.btn_news = btn_news;
        this.push_date = push_date;        
    }  	
}
