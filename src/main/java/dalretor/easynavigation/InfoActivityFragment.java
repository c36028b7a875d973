/*
 * Shows the stored details of one place, chosen by the int extra PlaceID on the hosting activity's
 * intent, and turns the address, phone, email and web fields into shortcuts to map, dialer, mail
 * and browser apps. onCreateView opens the DataSource, loads the Place, then looks up the views,
 * fills them, attaches listeners and finally removes rows whose text is empty; that order matters
 * because each step uses what the previous one set. The db field stays open while the fragment
 * lives and is closed in onDestroy, together with the banner ad.
 */
package dalretor.easynavigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Iterator;

public class InfoActivityFragment extends Fragment {

    private Place place;
    private TextView etName, etAddress, etCategory, etNotes, etPhoneNumber, etEmail, etWeb;
    private DataSource db;
    private LinearLayout linlay;
    private AdView adView;
    
    public InfoActivityFragment() {
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        adView = (AdView) view.findViewById(R.id.adView);
	    adView.loadAd(new AdRequest.Builder()
	            .addTestDevice("CB711A43DBFCB7D0849A1A73DEFA0BA0") //Test 
	            .build()); 
        
	    // Created once per fragment instance; fillTagTextView reuses the same object and calls
	    // open again.
	    if (db == null) {
	    	db = new DataSource(getActivity());
	    }
	    db.open();
        // The place id comes from the activity's intent, not from fragment arguments.
        place = db.getPlace(getActivity().getIntent().getExtras().getInt("PlaceID"));
        getTextViews(view);
        setTextViewsText();
        addListeners();
        removeEmptyViews();
        return view;
    }
    
    private void setTextViewsText() {
        etName.setText(place.getName());
        // With an address and both coordinates, the address goes on one line and lat,lng on the
        // next; an address alone is shown as is; both coordinates without an address give for
        // example 48.1 : 11.5. With none of these the view keeps its layout text.
        if (!place.getAddress().trim().equals("") && !place.getLatitude().trim().equals("") && !place.getLongitude().trim().equals("")) {
            etAddress.setText(place.getAddress() + "\n" + place.getLatitude() + "," + place.getLongitude());
        } else {
        	if (!place.getAddress().trim().equals("")) {
        		etAddress.setText(place.getAddress());
        	} else if (!place.getLatitude().trim().equals("") && !place.getLongitude().trim().equals("")) {
        		etAddress.setText(place.getLatitude() + " : " + place.getLongitude());
        	}
        }
        fillTagTextView();
        etNotes.setText(place.getNotes());
        
        etPhoneNumber.setText(place.getPhoneNumber());
        etEmail.setText(place.getEmail());
        // Without a web entry the field shows the place's navigation URL, so the web listener then
        // opens that instead.
        if (!place.getWeb().trim().equals("")) {
        	etWeb.setText(place.getWeb());
        } else {
        	etWeb.setText(place.getAddressForNavigationURL());
        }
    }
    
    private void getTextViews(View view) {

    	linlay = (LinearLayout) view.findViewById(R.id.linearLayoutInfo);
        etName = (TextView) view.findViewById(R.id.textViewInfoName);
        etAddress = (TextView) view.findViewById(R.id.textViewInfoAddress);
        etCategory = (TextView) view.findViewById(R.id.textViewInfoCategory);
        etNotes = (TextView) view.findViewById(R.id.textViewInfoNotes);
        etPhoneNumber = (TextView) view.findViewById(R.id.textViewInfoPhoneNumber);
        etEmail = (TextView) view.findViewById(R.id.textViewInfoEmail);
        etWeb = (TextView) view.findViewById(R.id.textViewInfoWeb);
    }
    
    private void fillTagTextView() {
    	if (db == null) {
	    	db = new DataSource(getActivity());
	    }
    	db.open();
    	// Tag names are joined with comma and space, with none trailing: tags A and B give A, B.
    	Iterator<Tag> it = db.getAllTagbyPlace(place.getId()).iterator();
        String tagString = "";
        
        while (it.hasNext()) {
        	tagString += it.next().getName();
        	if (it.hasNext()) {
        		tagString += ", ";
        	}
        }
        // With no tags the text stays empty and a hint is shown instead.
        if (tagString.trim().equals("")) {
            etCategory.setText("");
            etCategory.setHint(R.string.noTagEntrys);
        } else {
        	etCategory.setText(tagString.trim());
        }
    }
    
    private void addListeners() {

    	etAddress.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the address text is used for the map query; a place with coordinates but no
                // address does nothing on tap.
                if (!place.getAddress().trim().equals("")) {
	                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	                        Uri.parse("geo:0,0?q=" + place.getAddressForGoogleMaps()));
	                startActivity(intent);
                }
            }
        });
    	
    	etPhoneNumber.setOnClickListener(new View.OnClickListener() {
                
            @Override
            public void onClick(View v) {
            	if (!place.getPhoneNumber().trim().equals("")) {
    		        String uri = "tel:" + place.getPhoneNumber();
    		        // ACTION_DIAL opens the dialer with the number filled in, without placing the
    		        // call.
    		        Intent intent = new Intent(Intent.ACTION_DIAL);
    		        intent.setData(Uri.parse(uri));
    		        startActivity(intent);
            	}
            }
        });
    	
    	etEmail.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	if (!place.getEmail().trim().equals("")) {
	            	Intent intent = new Intent(Intent.ACTION_SEND);
                   	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
                   	// The message/rfc822 type asks for apps that handle email messages, offered
                   	// through a chooser.
                   	intent.setType("message/rfc822");
                   	startActivity(Intent.createChooser(intent, getResources().getString(R.string.Email))); 
            	}
            }
        });
    	
    	etWeb.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	String url = etWeb.getText().toString();
            	if (!url.equals("")) {
                	if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
	                	url = "http://" + url;

	                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
	                startActivity(intent);
            	}
            }
        });
    	
    }
    
    private void removeEmptyViews() {
    	// Each empty field is removed together with its label from the container, so only filled
    	// rows remain.
    	if (etAddress.getText().equals("")) {
        	TextView tv = (TextView) linlay.findViewById(R.id.textViewInfoAddressLabel);
        	linlay.removeView(tv);
        	linlay.removeView(etAddress);
        }
    	if (etCategory.getText().equals("")) {
        	TextView tv = (TextView) linlay.findViewById(R.id.textViewInfoCategoryLabel);
        	linlay.removeView(tv);
        	linlay.removeView(etCategory);
        }
    	if (etNotes.getText().equals("")) {
        	TextView tv = (TextView) linlay.findViewById(R.id.textViewInfoNotesLabel);
        	linlay.removeView(tv);
        	linlay.removeView(etNotes);
        }
    	if (etPhoneNumber.getText().equals("")) {
        	TextView tv = (TextView) linlay.findViewById(R.id.textViewInfoPhoneNumberLabel);
        	linlay.removeView(tv);
        	linlay.removeView(etPhoneNumber);
        }
    	if (etEmail.getText().equals("")) {
        	TextView tv = (TextView) linlay.findViewById(R.id.textViewInfoEmailLabel);
        	linlay.removeView(tv);
        	linlay.removeView(etEmail);
        }
    	if (etWeb.getText().equals("")) {
        	TextView tv = (TextView) linlay.findViewById(R.id.textViewInfoWebLabel);
        	linlay.removeView(tv);
        	linlay.removeView(etWeb);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
    
    @Override
    public void onPause() {
        // Pause the AdView.
        adView.pause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        adView.destroy();
        // Closes the DataSource opened in onCreateView.
        db.close();
        super.onDestroy();
    }
    
}
