/*
 * Single-method callback that hands one Banner to its implementer.
 */
package fr.galsavio.fr.Interfaces;

import fr.galsavio.fr.data.models.Banner;

public interface BannerInterface {
    void getBanner(Banner banner);
}
