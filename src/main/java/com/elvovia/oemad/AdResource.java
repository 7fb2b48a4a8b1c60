/*
 * Carries one ad resource's url, extension, optional bytes, local path and isTotal flag; toString
 * prints the byte array's length, or 0 when it is null, rather than its contents.
 */
package com.elvovia.oemad;

final class AdResource {
    public String url;
    public boolean isTotal = false;
    public String extension;
    byte[] bytes;
    public String localPath;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AdResource{");
        sb.append("isTotal=").append(isTotal);
        sb.append(", url='").append(url).append('\'');
        sb.append(", extension='").append(extension).append('\'');
        sb.append(", bytes.length=").append(bytes != null ? bytes.length : 0);
        sb.append(", localPath='").append(localPath).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
