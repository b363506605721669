/*
 * Declares how a presenter binds to a menu model, refreshes its view, handles selection, closing
 * and item action views, and reports back through a callback.
 */
package unnamed;

import android.content.Context;

public interface MenuPresenter {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean flagActionItems();

    boolean onSubMenuSelected(SubMenuModel subMenu);

    boolean collapseItemActionView(MenuItemModel item);

    boolean expandItemActionView(MenuItemModel itemView);

    void initForMenu(Context context, MenuModel menuBuilder);

    void setCallback(MenuPresenterCallback callback);

    void updateMenuView();
}
