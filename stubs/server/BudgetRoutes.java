// The stand-in bank server: the budget's statistics, the accounts' expenses or incomes by category and by month.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import server.BankServer.Call;

class BudgetRoutes {

    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("01-MM-yyyy");

    static void register(BankServer s) {
        Customer c = s.customer;
        // The operations of the accounts between fromDate and toDate, expenses (depense true) or incomes, summed by
        // category, each with one bucket per month; with "unite" (a category), that category's by sub-category.
        s.on("POST", "/applications/operations/categohisto", call -> stats(c, call, call.field("unite")));
        s.on("POST", "/applications/operations/categodatehisto", call -> stats(c, call, null));
    }

    static JsonArray stats(Customer c, Call call, String category) {
        boolean expenses = Boolean.parseBoolean(call.field("depense"));
        long from = AccountRoutes.date(call.field("fromDate"), false);
        long to = AccountRoutes.date(call.field("toDate"), true);
        Map<String, List<JsonObject>> byKey = new LinkedHashMap<>();
        for (JsonElement numero : call.json().has("numeros") ? call.json().getAsJsonArray("numeros") : new JsonArray()) {
            for (JsonElement poste : Customer.array(AccountRoutes.known(c, numero.getAsString()), "postes")) {
                for (JsonObject op : c.operations(poste.getAsJsonObject())) {
                    double amount = op.get("montant").getAsDouble();
                    long day = op.get("dateOperation").getAsLong();
                    String cat = Customer.text(op, "categorie") == null ? "Autres" : Customer.text(op, "categorie");
                    if (day < from || day > to || (expenses ? amount >= 0 : amount <= 0) || (category != null && !category.equals(cat))) {
                        continue;
                    }
                    String key = category == null ? cat : Customer.text(op, "sousCategorie") == null ? cat : Customer.text(op, "sousCategorie");
                    byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(op);
                }
            }
        }
        JsonArray answer = new JsonArray();
        byKey.forEach((key, ops) -> {
            Map<String, List<JsonObject>> byMonth = new TreeMap<>();
            for (JsonObject op : ops) {
                String month = Instant.ofEpochMilli(op.get("dateOperation").getAsLong()).atZone(ZoneId.systemDefault()).format(MONTH);
                byMonth.computeIfAbsent(month, m -> new ArrayList<>()).add(op);
            }
            JsonArray buckets = new JsonArray();
            byMonth.forEach((month, monthOps) -> buckets.add(stat(month, monthOps)));
            JsonObject stat = stat(key, ops);
            stat.add("dateBukets", buckets);
            answer.add(stat);
        });
        return answer;
    }

    static JsonObject stat(String key, List<JsonObject> ops) {
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (JsonObject op : ops) {
            double amount = op.get("montant").getAsDouble();
            sum += amount;
            min = Math.min(min, amount);
            max = Math.max(max, amount);
        }
        JsonObject stat = new JsonObject();
        stat.addProperty("key", key);
        stat.addProperty("sum", Customer.round(sum));
        stat.addProperty("count", ops.size());
        stat.addProperty("operations_count", ops.size());
        stat.addProperty("min", min);
        stat.addProperty("max", max);
        stat.addProperty("avg", Customer.round(sum / ops.size()));
        return stat;
    }
}
