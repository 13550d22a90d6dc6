/* Stand-in for HiPermission (me.weyye.hipermission), which the registry does not serve: written from this app's calls. */
package me.weyye.hipermission;

public interface PermissionCallback {
    void onClose();

    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
