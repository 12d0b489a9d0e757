package com.velvitec.smartstudy.repository.pojo.rfadvertiestment;

/**
 * One banner of the dashboard pager: the image to show and the page a tap opens.
 */
public class Advetiesment {
    private String bannerImage;
    /**
     * This becomes the "url" extra of ShowSocialPageActivity when the banner is tapped.
     */
    private String URLPath;

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getURLPath() {
        return URLPath;
    }

    public void setURLPath(String URLPath) {
        this.URLPath = URLPath;
    }
}
