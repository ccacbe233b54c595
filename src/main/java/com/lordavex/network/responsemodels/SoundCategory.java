/*
 * Plain public-field holder for one sound category entry; SoundCategoryResponse holds a list of
 * these.
 */
package com.lordavex.network.responsemodels;

public class SoundCategory {
    public String descripiton;
    public int id;
    public String name;
    public String photo;
}
