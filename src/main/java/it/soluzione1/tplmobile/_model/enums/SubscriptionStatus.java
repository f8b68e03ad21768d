package it.soluzione1.tplmobile._model.enums;

import it.soluzione1.tplmobile._model.tickets.Abbonamento;

import java.util.Calendar;
import java.util.Date;

public enum SubscriptionStatus
{
   RINNOVARE,
   PROSSIMO,
   CORRENTE,
   SCADUTO;

   /**
    * Calcola lo stato dell'abbonamento confrontando scadenza e rinnovo con l'ora attuale
    * @param currentSub              l'abbonamento da valutare
    * @param currentPos              posizione dell'abbonamento (non usata)
    * @param isNext                  <code>true</code> per non considerarlo da rinnovare
    * @return                        lo stato dell'abbonamento
    */
   public static final SubscriptionStatus getStatusForSubscription(Abbonamento currentSub, int currentPos, boolean isNext)
   {
      SubscriptionStatus ret;

      Date adesso = new Date();

      // Converto i timestamp in secondi
      double _adesso = adesso.getTime() / 1000.0;
      double _expire = currentSub.dataScadenza / 1000.0;
      double _renew = currentSub.dataRinnovo / 1000.0;

      // Expiry wins: once now is past dataScadenza, the result is SCADUTO whatever dataRinnovo
      // holds. A renewal time of zero means none is set, and RINNOVARE then applies only when
      // isNext is false.
      if (_adesso > _expire)
         ret = SubscriptionStatus.SCADUTO;
      else if (_renew != 0 && _adesso <= _expire)
         ret = SubscriptionStatus.CORRENTE;
      else if (_renew == 0 && _adesso <= _expire && !isNext)
         ret = SubscriptionStatus.RINNOVARE;
      else
         ret = SubscriptionStatus.SCADUTO;

      return ret;
   }

   /**
    * Costruisce un oggetto <code>Calendar</code> con la data ricevuta dal server
    * @param dateString     <code>String</code> con formato yyyyMM
    * @param init           In caso <code>true</code> setta l'oggetto <code>Calendar</code> al primo giorno del mese
    *                       a mezzanotte.
    *                       In caso <code>false</code> setta l'oggetto al primo giorno del mese
    *                       alle 23:59:59.999.
    * @return  L'oggetto <code>Calendar</code> della data richiesta.
    */
   public static Calendar createDateFromVality(String dateString, boolean init)
   {
      Calendar inizioData = Calendar.getInstance();
      // Day is set to 1 first, so a current day such as 31 cannot roll a shorter target month into
      // the next one.
      inizioData.set(Calendar.DAY_OF_MONTH, 1);
      inizioData.set(Calendar.YEAR, Integer.parseInt(dateString.substring(0,4)));
      // Everything after the first four characters is the 1-based month, so MM "03" becomes
      // Calendar.MONTH 2. Non-numeric text throws NumberFormatException.
      inizioData.set(Calendar.MONTH, Integer.parseInt(dateString.substring(4)) - 1);
      inizioData.set(Calendar.HOUR_OF_DAY, init ? 0 : 23);
      inizioData.set(Calendar.MINUTE, init ? 0 : 59);
      inizioData.set(Calendar.SECOND, init ? 0 : 59);
      inizioData.set(Calendar.MILLISECOND, init ? 0 : 999);

      return inizioData;
   }
}
