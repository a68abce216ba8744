package de.velravik.mietpreisapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velravik.mietpreisapp.R;
import de.velravik.mietpreisapp.database.Mietpreise;
import de.velravik.mietpreisapp.util.PriceColorProvider;

import java.util.List;

/**
 * Shows districts as a ranked list. The rank is the list position plus one, so rows are ranked in
 * whatever order the list already has.
 */
public class DistrictPriceAdapter extends BaseAdapter {

	List<Mietpreise> priceList = null;
	Context context;

	/**
	 * The list is kept by reference. Context must be an Activity, because getView casts it to get
	 * the LayoutInflater.
	 */
	public DistrictPriceAdapter(Context context, List<Mietpreise> list) {
		this.priceList = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return priceList.size();
	}

	@Override
	public Object getItem(int position) {
		return priceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		PriceListHolder listHolder;
		if (view == null) {
			// Row wird das erste Mal aufgerufen und hier mit dem ListRow Layout
			// verknüpft. Die Methode inflate() im LayoutInflater durchsucht das
			// Layout
			// XML-Dokument fuer die Parameter row nach einem Layout und den
			// Attributen des Objektes, das uebergeben wurde.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// Passing parent with attachToRoot false gives the row its layout params from parent,
			// while the ListView itself attaches the row.
			view = inflater.inflate(R.layout.adapter_district_price,
					parent, false);

			// ListHolder wird erstellt
			listHolder = new PriceListHolder();

			// Jedes TextView Feld wird einem Objektfeld zugewiesen.
			listHolder.rank = (TextView) view.findViewById(R.id.textviewRank);
			listHolder.district = (TextView) view.findViewById(R.id.textviewDistrict);
			listHolder.price = (TextView) view.findViewById(R.id.textviewPrice);

			// Die Row bekommt im Tag die belegten ListHolder
			view.setTag(listHolder);

		} else {
			// Bei allen folgenden Rows wird die bestehende View wieder
			// verwendet. Eventuelle Textfelder werden direkt von der View verwendet
			listHolder = (PriceListHolder) view.getTag();
		}

		// Die aktuell verwendete Zeile wird ausgelesen
		Mietpreise preis = priceList.get(position);
		// Ranks are one-based: position 0 shows "1".
		int rank = position+1;
		listHolder.rank.setText(String.valueOf(rank));
		listHolder.district.setText(preis.getDistrict());
		// The price is a Double and is concatenated as is, so the default 0.0 shows as "Miete:
		// 0.0€" and a null shows "null".
		listHolder.price.setText("Miete: "+preis.getPriceMed()+"€");
		
		// set background color of the price field depending on the price
		// The colour is set on every bind, because a recycled row still carries the previous row's
		// background.
		PriceColorProvider.setBackgroundColorByPrice(preis.getPriceMed(),listHolder.price);
	
		return view;
	}

	/**
	 * Caches the three view lookups per row, so recycled rows skip findViewById.
	 */
	static class PriceListHolder {
		TextView rank;
		TextView district;
		TextView price;
	}
}
