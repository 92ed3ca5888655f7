/*
 * Keeps nodes and menu items registered by id and rebuilds the toolbar from a layout string that
 * names registered nodes. reset lays the nodes out as groups, each followed by a Separator, and
 * ties the toggle buttons in '#'-prefixed groups together. showGroupItems later swaps one group's
 * contents in place, finding the group only by counting Separator items, so it relies on the
 * layout that reset produces.
 */
package elbelor.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;

public class MyFxDynamicToolBar extends ToolBar{
	
	private Map<String, Node> map = Collections.synchronizedMap(new HashMap<String, Node>());
	private Map<String, MenuItem> mapMenu = Collections.synchronizedMap(new HashMap<String, MenuItem>());
	/**
	 * Holds the toggle groups made by the latest reset for '#'-prefixed groups; it is cleared at
	 * the start of every reset.
	 */
	private List<ToggleGroup> tggrs = new ArrayList<ToggleGroup>();
	
	public void addItemRepository(String sid, Node node) {
		node.setId(sid);
		map.put(sid, node);
	}
	
	public void addMenuItem(String sid, MenuItem menu) {
		menu.setId(sid);
		mapMenu.put(sid, menu);
	}
	
	public Node getNode(String sid) {
		return map.get(sid);
	}
	
	public MenuItem getMenu(String sid) {
		return mapMenu.get(sid);
	}
	
	public List<Node> getNodes() {
		return new ArrayList<>(map.values());
	}
	
	/**
	 * arr separates groups with '/' and names with ','; for example "#a,b/c" yields a and b
	 * sharing one toggle group, a separator, then c and a separator. Names with no registered node
	 * are skipped.
	 */
	public void reset(String arr) {
		double sprt_w = 0;
		double sprt_h = 0;
		Orientation sprt_or = Orientation.VERTICAL;
		// On a horizontal bar, separators are 1 pixel wide and 15 pixels shorter than the bar; on
		// a vertical bar the two measures swap.
		if(super.getOrientation() == Orientation.HORIZONTAL) {
			sprt_w = 1;
			sprt_h = super.getHeight()-15;
			sprt_or = Orientation.VERTICAL;
		}else {
			sprt_w = super.getWidth()-15;
			sprt_h = 1;
			sprt_or = Orientation.HORIZONTAL;
		}
		super.getItems().clear();
		tggrs.clear();
		String [] groups = arr.split("/");
		for(String group : groups) {
			boolean bToggleGroup = false;
			ToggleGroup tggr = new ToggleGroup();
			char c0 = group.charAt(0);
			if(c0 == '#') {
				bToggleGroup = true;
				group = group.substring(1, group.length());
			}
			String [] names = group.split(",");
			for(String name : names) {
				Node node = map.get(name);
				if(node != null) {
					super.getItems().add(node);
					if(node instanceof ToggleButton) {
						ToggleButton tgbtn = (ToggleButton)node;
						// In a plain group, setting null detaches a button from any toggle group
						// that an earlier reset gave it.
						tgbtn.setToggleGroup(bToggleGroup ? tggr : null);
					}else if(node instanceof MyFxToggleSplitMenuButton) {
						MyFxToggleSplitMenuButton splitBtn = (MyFxToggleSplitMenuButton)node;
						splitBtn.setToggleGroup(bToggleGroup ? tggr : null);
					}
				}
			}
			if(bToggleGroup) {
				tggrs.add(tggr);
			}
			Separator sprt = new Separator();
			sprt.setOrientation(sprt_or);
			sprt.setPrefWidth(sprt_w);
			sprt.setPrefHeight(sprt_h);
			super.getItems().add(sprt);
		}
	}
	
	/**
	 * Replaces the non-separator items of group grn, counted from 0, with the registered nodes
	 * named in arr, keeping their order, and leaves toggle groups untouched. For example, items
	 * [A,B,|,C,|] with grn 1 and arr "D,E" become [A,B,|,D,E,|].
	 */
	public void showGroupItems(int grn, String arr) {
		List<Node> dels = new ArrayList<>();
		Iterator<Node> itr = super.getItems().iterator();
		int n = 0;
		while(itr.hasNext()) {
			Node node = itr.next();
			if(n == grn && !(node instanceof Separator)) {
				dels.add(node);
			}
			if(node instanceof Separator) {
				if(++n > grn) break;
			}
		}
		super.getItems().removeAll(dels);
		
		List<Node> adds = new ArrayList<>();
		String [] names = arr.split(",");
		for(String name : names) {
			Node node = map.get(name);
			if(node != null) {
				adds.add(node);
			}
		}
		n = 0;
		int i = 0;
		// i stops at the start of group grn, which is index 0 when grn is 0. The break right after
		// inserting ends the loop before its iterator reaches the changed list.
		for(Node node : super.getItems()) {
			if(n == grn) {
				for(Node add : adds) {
					super.getItems().add(i, add);
					i++;
				}
				break;
			}
			if(node instanceof Separator) {
				n++;
			}
			i++;
		}
	}
}
