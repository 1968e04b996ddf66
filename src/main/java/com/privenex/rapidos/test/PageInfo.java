/*
 * Plain data holder for one tutorial page's texts and image resource.
 */
package com.privenex.rapidos.test;

public class PageInfo {
    public String title;
    public String description;
    public String legend;
    public String imageTitle;
    public int imageRes;
}
