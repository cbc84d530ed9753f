/*
 * Shows each item's full text as a tooltip and, when painting, shortens the shown text to the cell
 * width by replacing part of it with "...".
 */
package jp.co.selnevio.cheminfo.marvin.util;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public final class ConvenientListCellRenderer extends DefaultListCellRenderer {
	
	private static final long serialVersionUID = 6526818519625501433L;
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Index -1 marks a combo box's display area rather than a list row; clearing the tooltip
		// there removes one left by an earlier cell.
		if(index > -1 && value != null){
			this.setToolTipText(value.toString());
		}
		else{
			this.setToolTipText(null);
		}
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
     }
	
	   @Override
	   public String getText() {
		   Insets ins = this.getInsets();
		   // Before layout the width can be zero, and the loop then stops only when the text is
		   // five characters or fewer.
		   int width = this.getWidth() - ins.left - ins.right;
		   String s = super.getText();
		   FontMetrics fm = this.getFontMetrics(this.getFont());
		   String clipped = s;
		   // shorten the original text by three characters at a time until it fits the cell
		   while(clipped.length() > 5 && fm.stringWidth(clipped) > width){
			   // Each pass abbreviates the full text s, not the previous result, so a 40-character
			   // name goes to 37, then 34 characters, until it fits.
			   clipped = this.format(s, clipped.length() - 3);
		   }
	       return clipped;
	    }
	   
	   // abbreviates str to size characters, replacing a middle part with "..."
	   private String format(String str,int size){
		   if(str.length() <= size){
			   return str;
		   }

		   String result;
		   // Each branch returns exactly size characters, keeping 0, 12 or 28 leading characters
		   // before the "..." and filling the rest from the end.
		   if(size <= 30){
			   result = "..."+str.substring(str.length()-size+3,str.length());		  
		   }
		   else if(size <= 55){
			   result = str.substring(0,12)+"..."+str.subSequence(str.length()-size+15,str.length());
		   }
		   else{
			   result = str.substring(0,28)+"..."+str.subSequence(str.length()-size+31,str.length());  
		   }

		   return result;
	   }
}
