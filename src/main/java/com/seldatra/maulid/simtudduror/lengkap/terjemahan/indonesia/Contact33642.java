/*
 * Shows a contact page whose content comes from string resources: a title, up to four labelled
 * phone numbers, an email, a website, an HTML postal address and an HTML description. onCreate
 * makes visible the row for each non-empty value and wires that row to dial, send an email, open
 * the URL or show a map. Separators are made visible only where content lies on both sides. The
 * add-contact menu item builds a contacts insert intent from the same resources, with two static
 * helpers stepping through the primary, secondary and tertiary phone extras in turn. Once toolbar
 * colors are known, they tint the row icons.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact33642 extends AndromoActivity {

	/**
	 * Static, so every instance of this activity shares one helper; here only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	// Menu items
	private MenuItem addContactItem;

	/**
	 * The value -1 marks the color as not yet read; onCreate fills it from ThemeUtils and leaves
	 * any other value as it is.
	 */
	int themeColor = -1;

	private int pendingState = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Contact33642_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Contact";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
		addContactItem = menu.findItem(R.id.add_contact);
		// Returns the base class result, so whether the menu is displayed is decided there.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add_contact:
				// An empty key means no phone slot has been used yet. The two keys advance
				// together, so the first non-empty number takes PHONE even when phone1 is blank.
				// Example: with phone1 empty and phones 2 and 3 set, phone2 goes to PHONE and
				// phone3 goes to SECONDARY_PHONE.
				String phoneKey = "";
				String phoneTypeKey = "";

				// Build new contact intent
				final Intent intent = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);

				String name = getString(R.string.Contact33642_activity_title);
				// A blank activity title adds neither NAME nor COMPANY; otherwise the same text
				// fills both.
				if (!name.equals("")) {
					intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
					intent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);
				}

				// Up to three phone numbers
				int phoneCount = 0;
				String phone1 = getString(R.string.Contact33642_phone1);
				if (!phone1.equals("")) {
					String phone1Label = getString(R.string.Contact33642_phone1_label);
					phoneCount++;
					phoneKey = nextPhoneKey(phoneKey);
					phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
					intent.putExtra(phoneKey, phone1);
					// A known label, or an empty label, is sent as an int phone type; any other
					// label text is sent as a string under the same type key.
					int phoneType = phoneTypeFromLabel(phone1Label);
					if (phoneType != 0) {
						intent.putExtra(phoneTypeKey, phoneType);
					} else {
						intent.putExtra(phoneTypeKey, phone1Label);
					}
				}

				String phone2 = getString(R.string.Contact33642_phone2);
				if (!phone2.equals("")) {
					String phone2Label = getString(R.string.Contact33642_phone2_label);
					phoneCount++;
					phoneKey = nextPhoneKey(phoneKey);
					phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
					intent.putExtra(phoneKey, phone2);
					int phoneType = phoneTypeFromLabel(phone2Label);
					if (phoneType != 0) {
						intent.putExtra(phoneTypeKey, phoneType);
					} else {
						intent.putExtra(phoneTypeKey, phone2Label);
					}
				}

				String phone3 = getString(R.string.Contact33642_phone3);
				if (!phone3.equals("")) {
					String phone3Label = getString(R.string.Contact33642_phone3_label);
					phoneCount++;
					phoneKey = nextPhoneKey(phoneKey);
					phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
					intent.putExtra(phoneKey, phone3);
					int phoneType = phoneTypeFromLabel(phone3Label);
					if (phoneType != 0) {
						intent.putExtra(phoneTypeKey, phoneType);
					} else {
						intent.putExtra(phoneTypeKey, phone3Label);
					}
				}

				// The insert intent holds at most three phone numbers
				if (phoneCount < 3) {
					// phoneCount counts only phones 1 to 3, so phone4 is used only when at least
					// one of them is blank. Example: with phones 1 and 3 set, the count is 2 and
					// phone4 takes TERTIARY_PHONE.
					String phone4 = getString(R.string.Contact33642_phone4);
					if (!phone4.equals("")) {
						String phone4Label = getString(R.string.Contact33642_phone4_label);
						phoneKey = nextPhoneKey(phoneKey);
						phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
						intent.putExtra(phoneKey, phone4);
						int phoneType = phoneTypeFromLabel(phone4Label);
						if (phoneType != 0) {
							intent.putExtra(phoneTypeKey, phoneType);
						} else {
							intent.putExtra(phoneTypeKey, phone4Label);
						}
					}
				}

				// Add the email address if it has been provided
				String email = getString(R.string.Contact33642_email);
				// The email is tagged as a work address, and its type extra is added only together
				// with the address.
				if (!email.equals("")) {
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				}

				// Add the postal address if it has been provided
				String address = getString(R.string.Contact33642_address_text);
				if (!address.equals("")) {
					// The address resource is HTML, so its tags are stripped to plain text before
					// it goes into the contact.
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
							Html.fromHtml(address).toString());
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				}

				// If no app handles the insert action, ActivityNotFoundException is caught and a
				// short toast is shown instead.
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only from the add-contact case; any other item id has already returned the base
		// class result.
		return true;
	}

	/**
	 * Steps through the phone extra keys: empty gives PHONE, PHONE gives SECONDARY_PHONE, and
	 * SECONDARY_PHONE gives TERTIARY_PHONE. TERTIARY_PHONE or any other input gives TERTIARY_PHONE
	 * again, so further calls reuse the third slot.
	 */
	private static String nextPhoneKey(String currentPhoneKey) {
		if (currentPhoneKey.equals("")) {
			return ContactsContract.Intents.Insert.PHONE;
		} else if (currentPhoneKey.equals(ContactsContract.Intents.Insert.PHONE)) {
			return ContactsContract.Intents.Insert.SECONDARY_PHONE;
		} else if (currentPhoneKey.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE)) {
			return ContactsContract.Intents.Insert.TERTIARY_PHONE;
		} else {
			return ContactsContract.Intents.Insert.TERTIARY_PHONE;
		}
	}

	/**
	 * Mirrors nextPhoneKey for the type extras. The two must be advanced together so that each
	 * number and its type share one slot.
	 */
	private static String nextPhoneTypeKey(String currentPhoneTypeKey) {
		if (currentPhoneTypeKey.equals("")) {
			return ContactsContract.Intents.Insert.PHONE_TYPE;
		} else if (currentPhoneTypeKey.equals(ContactsContract.Intents.Insert.PHONE_TYPE)) {
			return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
		} else if (currentPhoneTypeKey.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE)) {
			return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
		} else {
			return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
		}
	}

	/**
	 * Compares the label with the localized label strings. Fax maps to work fax and an empty label
	 * maps to work. Any other text returns 0, and the callers then send that text as the type.
	 */
	private int phoneTypeFromLabel(String phoneLabel) {
		if (phoneLabel.equals(getString(R.string.contact_us_phone_label_work))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_home))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		} else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_mobile))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_fax))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		} else if (phoneLabel.equals("")) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else {
			return 0;
		}
	}

	@Override
	protected void setContentView() {setContentView(R.layout.contact_us_main);}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing this activity and a fixed string
		// argument.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities are listed as class names in a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// A zero background means no swatch color, so the icons keep their current tint. SRC_IN
		// keeps each icon's shape and replaces its color with the toolbar background. Views
		// missing from the layout are skipped.
		if (background != 0) {
			ImageView phone1Icon = findViewById(R.id.phone1Icon);
			if (phone1Icon != null) {
				phone1Icon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}

			ImageView phone2Icon = findViewById(R.id.phone2Icon);
			if (phone2Icon != null) {
				phone2Icon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}

			ImageView phone3Icon = findViewById(R.id.phone3Icon);
			if (phone3Icon != null) {
				phone3Icon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}

			ImageView phone4Icon = findViewById(R.id.phone4Icon);
			if (phone4Icon != null) {
				phone4Icon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}

			ImageView emailIcon = findViewById(R.id.emailIcon);
			if (emailIcon != null) {
				emailIcon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}

			ImageView websiteIcon = findViewById(R.id.websiteIcon);
			if (websiteIcon != null) {
				websiteIcon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}

			ImageView addressIcon = findViewById(R.id.addressIcon);
			if (addressIcon != null) {
				addressIcon.setColorFilter(background, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set the theme color
		if (themeColor == -1) {
			// Read only while the field still holds its -1 marker.
			themeColor = ThemeUtils.getThemeColor(this);
		}

		this.setToolbarTitle(R.string.Contact33642_activity_title);

		// Show the title
		String title = getString(R.string.Contact33642_title);
		if (!title.equals("")) {
			// The title view is made visible only for a non-empty title; otherwise the code leaves
			// it unchanged.
			TextView titleView = findViewById(R.id.title);
			if (titleView != null) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}

		// Retrieve the phone numbers
		String phone1 = getString(R.string.Contact33642_phone1);
		// Each value is read once here. An empty string means the field is absent, and its row is
		// never made visible.
		boolean phone1Provided = !phone1.equals("");
		String phone2 = getString(R.string.Contact33642_phone2);
		boolean phone2Provided = !phone2.equals("");
		String phone3 = getString(R.string.Contact33642_phone3);
		boolean phone3Provided = !phone3.equals("");
		String phone4 = getString(R.string.Contact33642_phone4);
		boolean phone4Provided = !phone4.equals("");

		// Retrieve other info we have
		String email = getString(R.string.Contact33642_email);
		boolean emailProvided = !email.equals("");
		String website = getString(R.string.Contact33642_website_url);
		boolean websiteProvided = !website.equals("");
		String address = getString(R.string.Contact33642_address_text);
		boolean addressProvided = !address.equals("");
		String description = getString(R.string.Contact33642_description);
		boolean descriptionProvided = !description.equals("");

		// Show the phone numbers
		if (phone1Provided) {
			RelativeLayout phone1Layout = findViewById(R.id.phone1Layout);
			TextView phone1View = findViewById(R.id.phone1);
			TextView phone1LabelView = findViewById(R.id.phone1Label);
			// Without the container layout the whole row is skipped, including the click listener.
			// The inner text views are optional.
			if (phone1Layout != null) {
				phone1Layout.setVisibility(View.VISIBLE);
				if (phone1View != null) {
					phone1View.setText(phone1);
				}
				String phone1Label = getString(R.string.Contact33642_phone1_label);
				if (phone1LabelView != null) {
					phone1LabelView.setText(phone1Label);
				}
				phone1Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View currentView) {
						// The listener captures phone1, which is effectively final, and dials it
						// on tap.
						IntentUtils.dialPhone(Contact33642.this, phone1);
					}
				});
			}
		}
		if (phone2Provided) {
			RelativeLayout phone2Layout = findViewById(R.id.phone2Layout);
			TextView phone2View = findViewById(R.id.phone2);
			TextView phone2LabelView = findViewById(R.id.phone2Label);
			ImageView phone2IconView = findViewById(R.id.phone2Icon);
			if (phone2Layout != null) {
				phone2Layout.setVisibility(View.VISIBLE);
				if (phone2View != null) {
					phone2View.setText(phone2);
				}
				String phone2Label = getString(R.string.Contact33642_phone2_label);
				if (phone2LabelView != null) {
					phone2LabelView.setText(phone2Label);
				}
				// Only the first non-empty phone row is given a visible icon. This row qualifies
				// only when phone1 is blank. The visibility of phone1's own icon is not set here.
				if (phone2IconView != null && !phone1Provided) {
					phone2IconView.setVisibility(View.VISIBLE);
				}
				phone2Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View currentView) {
						IntentUtils.dialPhone(Contact33642.this, phone2);
					}
				});
			}
		}
		if (phone3Provided) {
			RelativeLayout phone3Layout = findViewById(R.id.phone3Layout);
			TextView phone3View = findViewById(R.id.phone3);
			TextView phone3LabelView = findViewById(R.id.phone3Label);
			ImageView phone3IconView = findViewById(R.id.phone3Icon);
			if (phone3Layout != null) {
				phone3Layout.setVisibility(View.VISIBLE);
				if (phone3View != null) {
					phone3View.setText(phone3);
				}
				String phone3Label = getString(R.string.Contact33642_phone3_label);
				if (phone3LabelView != null) {
					phone3LabelView.setText(phone3Label);
				}
				// Visible only when phones 1 and 2 are both blank, which makes this the first
				// phone row shown.
				if (phone3IconView != null && !phone1Provided && !phone2Provided) {
					phone3IconView.setVisibility(View.VISIBLE);
				}
				phone3Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View currentView) {
						IntentUtils.dialPhone(Contact33642.this, phone3);
					}
				});
			}
		}
		if (phone4Provided) {
			RelativeLayout phone4Layout = findViewById(R.id.phone4Layout);
			TextView phone4View = findViewById(R.id.phone4);
			TextView phone4LabelView = findViewById(R.id.phone4Label);
			ImageView phone4IconView = findViewById(R.id.phone4Icon);
			if (phone4Layout != null) {
				phone4Layout.setVisibility(View.VISIBLE);
				if (phone4View != null) {
					phone4View.setText(phone4);
				}
				String phone4Label = getString(R.string.Contact33642_phone4_label);
				if (phone4LabelView != null) {
					phone4LabelView.setText(phone4Label);
				}
				// Visible only when phones 1 to 3 are all blank.
				if (phone4IconView != null && !phone1Provided && !phone2Provided && !phone3Provided) {
					phone4IconView.setVisibility(View.VISIBLE);
				}
				phone4Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View currentView) {
						IntentUtils.dialPhone(Contact33642.this, phone4);
					}
				});
			}
		}
		// The phone separator needs at least one phone on one side and an email, website or
		// address on the other.
		if ((phone1Provided || phone2Provided || phone3Provided || phone4Provided) && (emailProvided || websiteProvided || addressProvided)) {
			View phoneSeparator = findViewById(R.id.phoneSeparator);
			if (phoneSeparator != null) {
				phoneSeparator.setVisibility(View.VISIBLE);
			}
		}

		// Show the contact email address
		if (emailProvided) {
			RelativeLayout emailLayout = findViewById(R.id.emailLayout);
			TextView emailView = findViewById(R.id.email);
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				if (emailView != null) {
					emailView.setText(email);
				}
				emailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the address along with two empty strings as the remaining
						// arguments.
						IntentUtils.sendEmail(Contact33642.this, email, "", "");
					}
				});
				// The email separator is made visible only when a website or address row follows
				// it.
				if (websiteProvided || addressProvided) {
					View emailSeparator = findViewById(R.id.emailSeparator);
					if (emailSeparator != null) {
						emailSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// Show the contact website address if it has been provided
		if (websiteProvided) {
			RelativeLayout websiteLayout = findViewById(R.id.websiteLayout);
			TextView websiteView = findViewById(R.id.website);
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				if (websiteView != null) {
					websiteView.setText(website);
				}
				websiteLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// If no app can open the URL, ActivityNotFoundException is caught here and
						// a toast is shown instead of crashing.
						try {
							IntentUtils.openUrl(Contact33642.this, website);
						} catch (final ActivityNotFoundException e) {
							Toast.makeText(Contact33642.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				});
				// The website separator is made visible only when the address row follows it.
				if (addressProvided) {
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null) {
						websiteSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// Show the contact postal address
		if (addressProvided) {
			RelativeLayout addressLayout = findViewById(R.id.addressLayout);
			TextView addressView = findViewById(R.id.addressText);
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				if (addressView != null) {
					// The address is rendered as HTML in the view, but passed as plain text to the
					// map helpers.
					addressView.setText(Html.fromHtml(address));
				}
				// These locals are final copies so the click listener can capture them.
				final String addressCoordinates = getString(R.string.Contact33642_address_coordinates);
				final String addressText = address;
				final String addressLabel = title;
				addressLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The map label is the page title when it is non-empty; otherwise it is
						// the plain-text address. Example: with the title empty and coordinates
						// set, the map opens at those coordinates, labelled with the address text.
						String addressName = addressLabel.equals("") ? Html.fromHtml(addressText).toString() : addressLabel;
						// Non-empty coordinates take precedence over the address text.
						if (!addressCoordinates.equals("")) {
							IntentUtils.showMapAtCoordinates(Contact33642.this, addressCoordinates, addressName);
						} else {
							IntentUtils.showMapAtAddress(Contact33642.this, Html.fromHtml(addressText).toString(), addressName);
						}
					}
				});
			}
		}

		// Show the description if it has been provided
		if (descriptionProvided) {
			TextView descriptionView = findViewById(R.id.description);
			final View descriptionSeparator = findViewById(R.id.descriptionSeparator);
			// The description separator is made visible only when at least one earlier row (phone,
			// email, website or address) has content.
			if ((phone1Provided || phone2Provided || phone3Provided || phone4Provided || emailProvided || websiteProvided || addressProvided) && descriptionSeparator != null) {
				descriptionSeparator.setVisibility(View.VISIBLE);
			}
			if (descriptionView != null) {
				descriptionView.setVisibility(View.VISIBLE);
				// The description is rendered from HTML, so markup in the resource is formatted
				// rather than shown as text.
				descriptionView.setText(Html.fromHtml(description));
			}
		}

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// The content ad is placed into this container. onDelayedAdLoad repeats the same load.
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// Loads into the same container as onCreate does, after the base class has handled the
		// delayed load.
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
