/*
 * Picks rent-price polygons from the map layers matching "Mietpreis*" around a screen point and
 * turns them into Mietpreise objects. The constructor makes the selection once, and later calls
 * show, hide or read it. Every method checks ApiHelper initialization and a null selection. An
 * instance built before the API is ready therefore shows nothing, reports no hits and yields an
 * empty list or a blank Mietpreise. Attributes are requested as one pipe-joined list of column
 * names and read back by those names.
 */
package de.velravik.mietpreisapp.msmutils;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Polygon;
import de.velravik.android.msm.Selection;
import de.velravik.mietpreisapp.database.Mietpreise;

import java.util.ArrayList;
import java.util.List;

public class MSMSelection {

	/**
	 * Stays null when the API was not initialized at construction time; later initialization does
	 * not fill it.
	 */
	private Selection selectedMapArea;
	
	private static final String MIETPREIS_LAYER 		= "Mietpreis*";
	private static final	String MIETPREIS_TABLE_SHAPE_ID  	= "iwShpId";
	private static final	String MIETPREIS_TABLE_MIETPREIS  	= "MIETPREIS";
	private static final	String MIETPREIS_TABLE_GEMEINDE   = "GEMEINDE";
	private static final	String MIETPREIS_TABLE_ORTSTEIL   	= "OT";
	private static final	String MIETPREIS_TABLE_MIN       = "MIETE_MIN";
	private static final	String MIETPREIS_TABLE_MAX       	= "MIETE_MAX";
	
	public MSMSelection( Position screenPos ){
		if ( ApiHelper.isInitialized() ){
			// The one-argument form selects with a radius of 1.
			selectedMapArea 	= Selection.selectFromMap(screenPos, 1L, MIETPREIS_LAYER );
		}		
	}
	
	/**
	 * Generiert ein Kreisfoermiges Gebiet am Bildschirm und laesst alle Mietpreise im 
	 * Bereich auswahlen
	 * 
	 * @param screenPos
	 * @param pixelRad
	 */
	public MSMSelection( Position screenPos, int pixelRad ){
		if ( ApiHelper.isInitialized() ){
			selectedMapArea 	= Selection.selectFromMap(screenPos, pixelRad, MIETPREIS_LAYER );
		}		
	}
	
	public void hide(){
		if ( selectedMapArea != null && ApiHelper.isInitialized() ){
			// Hiding passes empty style strings together with false.
			selectedMapArea.showSelection(false, "", "", "");
		}
	}
	
	public void highlightMietpreisArea(){
		if ( selectedMapArea != null && ApiHelper.isInitialized() ){
			// Shows the selection using fixed style strings and the image name "default.png".
			selectedMapArea.showSelection(true, "#cccccc90", "#FF0000FF", "default.png");
		}
	}
	
	public Mietpreise getMietpreis(){
		Mietpreise mietpreis = new Mietpreise();
		final Iterable<Polygon> itrSel = selectMietpreise();
		// Only the first polygon is used. Without any hit, the default-constructed Mietpreise is
		// returned, never null.
		if ( itrSel != null && itrSel.iterator().hasNext() ){
			final Polygon current = itrSel.iterator().next();
			mietpreis = getMietpreisFromPolygon(current);
		}
		return mietpreis;
	}
	
	public List<Mietpreise> getAllMietpreise(){
		List<Mietpreise> mietpreise = new ArrayList<Mietpreise>();
		final Iterable<Polygon> itrSel = selectMietpreise();
		if ( itrSel != null ){
			for( Polygon current : itrSel ){
				mietpreise.add(getMietpreisFromPolygon(current));
			}
		}
		return mietpreise;
	}
	
	private Iterable<Polygon> selectMietpreise(){
		Iterable<Polygon> itrSel = null;
		if ( ApiHelper.isInitialized() && selectedMapArea != null ){
			// Builds the query "MIETPREIS|GEMEINDE|OT|MIETE_MIN|MIETE_MAX|iwShpId". The method
			// returns null when the API is down or nothing was selected, and callers check for
			// that.
			itrSel = selectedMapArea.getSelectetObjects( MIETPREIS_TABLE_MIETPREIS + "|" + 
					MIETPREIS_TABLE_GEMEINDE    + "|" +
					MIETPREIS_TABLE_ORTSTEIL    + "|" + 
					MIETPREIS_TABLE_MIN         + "|" + 
					MIETPREIS_TABLE_MAX + "|" +
					MIETPREIS_TABLE_SHAPE_ID
			);
		}
		return itrSel;
	}
	
	private Mietpreise getMietpreisFromPolygon( Polygon selection){
		Mietpreise mietpreis = new Mietpreise();
		// MIETE_MIN maps to the low price, MIETPREIS to the medium price and MIETE_MAX to the high
		// price. GEMEINDE becomes the city and OT the district.
		mietpreis.setPriceLow(  selection.getAttributeAsDouble(MIETPREIS_TABLE_MIN) );
		mietpreis.setPriceMed( selection.getAttributeAsDouble(MIETPREIS_TABLE_MIETPREIS));
		mietpreis.setPriceHigh( selection.getAttributeAsDouble(MIETPREIS_TABLE_MAX) );
		mietpreis.setCity( selection.getAttributeAsString(MIETPREIS_TABLE_GEMEINDE) );
		mietpreis.setDistrict( selection.getAttributeAsString(MIETPREIS_TABLE_ORTSTEIL) );
		// The polygon itself is kept so callers can work with the shape later.
		mietpreis.setPolygon(selection);
		
		return mietpreis;
	}
	
	public boolean hasHits(){
		boolean hasHits = false;
		if ( ApiHelper.isInitialized() && selectedMapArea != null ){
			// Queries with "*" instead of the column list, and only checks whether a first element
			// exists.
			final Iterable<Polygon> selection = selectedMapArea.getSelectetObjects("*");
            hasHits = selection.iterator().hasNext();
		}        
		return hasHits;
	}
}
