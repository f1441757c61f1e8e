/*
 * Pairs an item with an integer distance so that sorting a list of pairs puts nearer items first.
 */
package allero;

import cz.cuni.pogamut.MessageObjects.Item;

class ItemDistance implements Comparable{
	
	public Item item = null;
	
	public int distance = 0;
	
	public ItemDistance(Item item, int distance){
		this.item = item;
		this.distance = distance;
	}

	@Override
	public int compareTo(Object arg0) {
		return this.distance - ((ItemDistance)arg0).distance;
	}

}
