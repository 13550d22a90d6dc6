/* Stand-in for HiPermission (me.weyye.hipermission), which the registry does not serve: written from this app's calls. */
package me.weyye.hipermission;

public class PermissionItem {
    final String permission;
    final String name;
    final int icon;

    public PermissionItem(String permission, String name, int icon) {
        this.permission = permission;
        this.name = name;
        this.icon = icon;
    }
}
