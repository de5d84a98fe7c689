/*
 * Caches DbSetting rows in a map keyed by their id and keeps it in step with the database through
 * JPA. readProps replaces the cache with every stored row, getProperty and setProperty work on the
 * cache only, and writeProps merges the whole cache back in one transaction.
 */
package ch.velvera.cashpal.services;

import ch.velvera.cashpal.model.DbSetting;

import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

public class DbProps {

    private HashMap<String, DbSetting> myProps = new HashMap<>();

    public DbProps() {
    }

    /**
     * A miss stores the default as a new setting, so the next writeProps persists it, and later
     * calls return that stored value rather than a new default.
     */
    public String getProperty(String key, String def) {
        DbSetting p = myProps.get(key);
        if (p != null) {
            return p.getValue();
        }
        p = new DbSetting(key, def);
        myProps.put(key, p);
        return def;
    }

    public void readProps(EntityManagerFactory emf) {

        EntityManager em = emf.createEntityManager();
        try {

            TypedQuery<DbSetting> query = em.createQuery("select p from DbSetting p", DbSetting.class);
            List<DbSetting> results = query.getResultList();

            // The cache is cleared only after the query has returned, so a query that throws
            // leaves the old entries in place.
            myProps.clear();
            for (DbSetting s : results) {
                myProps.put(s.getId(), s);
            }
            em.close();
        } finally {
            if (em.isOpen()) {
                em.close();
            }
        }
    }

    public void setProperty(String key, String val) {
        myProps.put(key, new DbSetting(key, val));
    }

    public void writeProps(EntityManagerFactory emf) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            for (DbSetting s : myProps.values()) {
                em.merge(s);
            }
            em.getTransaction().commit();
            em.close();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (em.isOpen()) {
                em.close();
            }
        }
    }
}
