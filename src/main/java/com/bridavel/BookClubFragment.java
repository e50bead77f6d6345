/*
 * Shows a book list as cards. Each resume hides the list, shows a loading view and asks
 * SessionManager for books. The callback then swaps in exactly one of three views: the list, an
 * error message, or a message that retries on tap. Loaded books are sorted by title and placed
 * after an explanation card, and each book card opens its buy link in a browser. The adapter is
 * created once with the fragment and refilled on every load.
 */
package com.bridavel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bridavel.juicessh.R;

import com.bridavel.juicessh.models.Book;
import com.bridavel.juicessh.views.CardListItem;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookClubFragment extends Fragment implements CardListItem.OnClickListener {

	/**
	 * Shared by every load; onLoaded clears it before adding, so repeated resumes do not duplicate
	 * cards.
	 */
	public final CardListAdapter adapter = new CardListAdapter();

	public View loadingView;
	public View errorView;
	public ListView bookList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_bookclub, container, false);

		loadingView = v.findViewById(R.id.loading);
		errorView = v.findViewById(R.id.error);

		bookList = (ListView) v.findViewById(R.id.book_list);
		bookList.setAdapter(adapter);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		//load the book list
		loadBooks();
	}

	/**
	 * Must run after onCreateView, since it touches the three views without null checks, and needs
	 * an attached activity for the inflater and the load call.
	 */
	public final void loadBooks() {

		// Only one of the three views is visible at a time; each callback below keeps that rule by
		// setting all three again.
		bookList.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		//get a layoutinflator to inflate our view
		final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//load the booklist
		SessionManager.loadBookList(getActivity(), new SessionManager.BookListCallback() {
			@Override
			public void onError() {
				super.onError();

				//stop loading and show the error view in it's place
				bookList.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);

				((TextView) errorView.findViewById(R.id.retry_message)).setText(R.string.error_displaying_bookclub);
				// Clearing the listener means tapping the error does nothing, unlike the empty
				// case below, where tapping the message calls loadBooks again.
				errorView.setOnClickListener(null);
			}

			@Override
			public void onEmpty() {
				super.onEmpty();

				//stop loading and show the error view in it's place
				bookList.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);

				((TextView) errorView.findViewById(R.id.retry_message)).setText(R.string.error_displaying_bookclub_empty);
				errorView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadBooks();
					}
				});
			}

			@Override
			public void onLoaded(List<Book> books) {
				super.onLoaded(books);

				// Sorts in place ignoring case, so "apple" comes before "Banana", whereas plain
				// String order would put "Banana" first.
				Collections.sort(books, new Comparator<Book>(){
					public int compare(Book book1, Book book2){
						return String.CASE_INSENSITIVE_ORDER.compare(book1.getTitle(), book2.getTitle());
					}});

				//stop if the activity has gone away
				if (getActivity() == null || getActivity().isFinishing())
					return;

				//clear old books
				adapter.clear();

				//create info card with explanation of the book club
				CardListItem infoCard = new CardListItem(getActivity(), -2);
				// The card above takes -2 in place of a position, outside the 0-based range the
				// book cards use.
				infoCard.setTitle(getString(R.string.bookclub_text));

				LinearLayout infoCardContent = (LinearLayout) layoutInflater.inflate(R.layout.cardlistitem_text, null, false);
				((TextView) infoCardContent.findViewById(R.id.text)).setText(getString(R.string.bookclub_synopsis));

				// The explanation card has no image or subtitle, so these slots are hidden and
				// only the title, text and action remain.
				infoCard.getPlaceholderText().setVisibility(View.GONE);
				infoCard.getImageView().setVisibility(View.GONE);
				infoCard.getSubtitleView().setVisibility(View.GONE);

				infoCard.replaceContent(infoCardContent);
				infoCard.setActionText(getString(R.string.display_more_information));
				infoCard.setActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/bookclub"));
						// NO_HISTORY keeps the opened page out of the back stack once the user
						// leaves it; NEW_DOCUMENT opens it as its own entry in recents.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						startActivity(intent);
					}
				});

				adapter.add(infoCard);

				//add each book to the list, with titles, descriptions and buy buttons
				int position = 0;
				// The position starts at 0 and increases by one per book, so the first sorted book
				// gets 0 and the second gets 1.
				for (final Book book : books) {

					CardListItem item = new CardListItem(getActivity(), position++);
					item.setTitle(book.getTitle());
					item.setSubtitle(book.getAuthor());
					item.showTextResource(2131820897);

					// Picasso loads the icon in the background straight into the card, which
					// serves as the image target.
					Picasso.with(getActivity())
						.load(book.getIcon())
						.into(item);

					LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.cardlistitem_text, null, false);
					TextView description = (TextView) itemView.findViewById(R.id.text);
					// The description is HTML, rendered as styled text and cut to ten lines with a
					// trailing ellipsis.
					description.setText(Html.fromHtml(book.getDescription()));
					description.setEllipsize(TextUtils.TruncateAt.END);
					description.setLines(10);
					item.replaceContent(itemView);

					item.setActionText(getString(R.string.display_buy));
					item.setActionClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The clickthrough is recorded with the book title before the link
								// opens, so it is counted even when no browser is found.
								Analytics.getInstance(getActivity())
									.trackEvent("Bookclub", "Clickthrough", book.getTitle());

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(book.getAffiliateUrl()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(getActivity(), getString(R.string.error_open_link_needs_browser), Toast.LENGTH_SHORT).show();
								}
						}
					});

					adapter.add(item);
				}

				//show the booklist, we've got material to display
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				bookList.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onItemClick(int position) {
	}
}
