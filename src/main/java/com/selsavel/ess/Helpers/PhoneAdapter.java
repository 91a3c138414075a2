/*
 * Feeds a RecyclerView from a list of Phone objects. setPhones swaps in a new list and asks for a
 * full redraw. RecyclerView then reads getItemCount for the size and builds rows through
 * onCreateViewHolder, whose PhoneHolder looks up the seven TextViews once per row. It fills those
 * views in onBindViewHolder from the Phone at each position.
 */
package com.selsavel.ess.Helpers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavel.ess.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneAdapter extends RecyclerView.Adapter<PhoneAdapter.PhoneHolder> {

    /**
     * Starts empty so getItemCount returns zero before setPhones is first called.
     */
    private List<Phone> phones = new ArrayList<>();

    @Override
    public PhoneAdapter.PhoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.phone_item, parent, false);
        return new PhoneAdapter.PhoneHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PhoneAdapter.PhoneHolder holder, int position) {
        Phone currentPhone = phones.get(position);
        holder.txtPhoneNumber.setText(currentPhone.getTEL_NUM());
        // WAGE1 to WAGE6 map in order onto the six amount views, and a null value shows as empty
        // text.
        holder.txtCompanyCalls.setText(currentPhone.getWAGE1());
        holder.txtCompanyServices.setText(currentPhone.getWAGE2());
        holder.txtTotalCompany.setText(currentPhone.getWAGE3());
        holder.txtCallsInv.setText(currentPhone.getWAGE4());
        holder.txtServicesInv.setText(currentPhone.getWAGE5());
        holder.txtTotalDiscount.setText(currentPhone.getWAGE6());
    }

    @Override
    public int getItemCount() {
        return phones.size();
    }

    class PhoneHolder extends RecyclerView.ViewHolder {

        private TextView txtPhoneNumber;
        private TextView txtCompanyCalls;
        private TextView txtCompanyServices;
        private TextView txtTotalCompany;
        private TextView txtCallsInv;
        private TextView txtServicesInv;
        private TextView txtTotalDiscount;

        public PhoneHolder(View itemView) {
            super(itemView);
            txtPhoneNumber = itemView.findViewById(R.id.txtPhoneNumber);
            txtCompanyCalls = itemView.findViewById(R.id.txtCompanyCalls);
            txtCompanyServices = itemView.findViewById(R.id.txtCompanyServices);
            txtTotalCompany = itemView.findViewById(R.id.txtTotalCompany);
            txtCallsInv = itemView.findViewById(R.id.txtCallsInv);
            txtServicesInv = itemView.findViewById(R.id.txtServicesInv);
            txtTotalDiscount = itemView.findViewById(R.id.txtTotalDiscount);
        }
    }

    public void setPhones(List<Phone> phonesList) {
        // The list is kept by reference, so later changes to it appear only after another notify
        // call, and it must not be null.
        this.phones = phonesList;
        notifyDataSetChanged();
    }

}
