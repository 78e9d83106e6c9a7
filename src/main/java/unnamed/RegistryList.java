package unnamed;

import java.util.Vector;

public final class RegistryList {

    private Vector items;

    public RegistryList() {
        items = new Vector();
    }

    // Copy constructor, copies the item references
    public RegistryList(RegistryList list) {
        items = new Vector();
        for (int i = 0; i < list.items.size(); i++) {
            items.addElement(list.items.elementAt(i));
        }
    }

    public final void register(WorldEvent event) {
        // Register the item if it is not yet registered.
        if (event.tableIndex >= 0) {
            return;
        }
        event.tableIndex = items.size();
        items.addElement(event);
    }

    public final Vector getItems() {
        return items;
    }
}
