/*
 * Caches PicData entries by name and loads or stores them through JPA. readProps replaces the map
 * with every stored row, setProperty changes the map only, and writeProps merges all entries in
 * one transaction.
 */
package ch.velvera.cashpal.services;

import ch.velvera.cashpal.model.PicData;

import java.util.HashMap;
import java.util.List;

import javafx.scene.image.Image;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

public class PicProps {

    public HashMap<String, PicData> myProps = new HashMap<>();
    
    /**
     * Returns null for a key that was never read or set.
     */
    public PicData getProperty(String key) {
        return myProps.get(key);
        
    }

    public void readProps(EntityManagerFactory emf) {
        
        EntityManager em = emf.createEntityManager();
        myProps.clear();

        TypedQuery<PicData> query = em.createQuery("select p from PicData p", PicData.class);
        List<PicData> pl = query.getResultList();
        myProps.clear();
        for (PicData pd : pl) {
            // Rows sharing a name overwrite each other, so the last one returned wins.
            myProps.put(pd.getName(), pd);
        }
        em.close();
        
    }

    public void setProperty(String key, String text, Image img) {
        myProps.put(key, new PicData(key, text, img));
    }

    public void writeProps(EntityManagerFactory emf) {
        
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        for (PicData s : myProps.values()) {
            em.merge(s);
        }
        em.getTransaction().commit();
        em.close();
    }
}
